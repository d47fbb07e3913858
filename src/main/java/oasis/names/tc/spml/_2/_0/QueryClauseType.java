/*
 * Empty SPML query clause type; it adds nothing to ExtensibleType and maps no content.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryClauseType")
public class QueryClauseType extends ExtensibleType
{

}
