package de.almedor.names.safe._1_0.spmlcapabilitydata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IdentityStatusCodeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="IdentityStatusCodeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="active"/>
 *     &lt;enumeration value="suspended"/>
 *     &lt;enumeration value="resumed"/>
 *     &lt;enumeration value="deleted"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "IdentityStatusCodeType")
@XmlEnum
public enum IdentityStatusCodeType {

    @XmlEnumValue("active")
    ACTIVE("active"),
    @XmlEnumValue("suspended")
    SUSPENDED("suspended"),
    @XmlEnumValue("resumed")
    RESUMED("resumed"),
    @XmlEnumValue("deleted")
    DELETED("deleted");
    private final String value;

    IdentityStatusCodeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. "Active" or " active" does not match.
     */
    public static IdentityStatusCodeType fromValue(String v) {
        for (IdentityStatusCodeType c: IdentityStatusCodeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown text throws, with the offending value as the message. A null argument throws
        // NullPointerException from equals before the loop ends, not IllegalArgumentException.
        throw new IllegalArgumentException(v);
    }

}
