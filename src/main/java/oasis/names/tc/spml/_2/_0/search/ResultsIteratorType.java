/*
 * Empty search results-iterator type; it extends ExtensibleType and maps no content of its own.
 */
package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.ExtensibleType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultsIteratorType")
public class ResultsIteratorType extends ExtensibleType
{

}
