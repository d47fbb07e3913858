package de.ixnotec.schemata.basisdatentypen._1_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Code complex type, the base of the XTA Code.* types. No content is read or
 * written by the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Code")
public class Code {

}
