/*
 * Maps the search scope values pso, oneLevel and subTree to enum constants; the mixed-case XML
 * values must match exactly.
 */
package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ScopeType")
@XmlEnum
public enum ScopeType {

    @XmlEnumValue("pso")
    PSO,
    @XmlEnumValue("oneLevel")
    ONE_LEVEL,
    @XmlEnumValue("subTree")
    SUB_TREE

}
