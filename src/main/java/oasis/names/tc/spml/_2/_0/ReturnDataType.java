/*
 * Maps the three lower-case XML values identifier, data and everything to enum constants when
 * binding.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReturnDataType")
@XmlEnum
public enum ReturnDataType {

    @XmlEnumValue("identifier")
    IDENTIFIER,
    @XmlEnumValue("data")
    DATA,
    @XmlEnumValue("everything")
    EVERYTHING

}
