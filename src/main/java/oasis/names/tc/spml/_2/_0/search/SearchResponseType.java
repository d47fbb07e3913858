package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.ResponseType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResponseType")
public class SearchResponseType extends ResponseType
{

}
