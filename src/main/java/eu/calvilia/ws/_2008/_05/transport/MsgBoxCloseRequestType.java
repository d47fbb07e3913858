package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Beenden einer MsgBox-Sitzung
 *
 * <p>Java class for MsgBoxCloseRequestType complex type. No content is read or written by the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgBoxCloseRequestType")
public class MsgBoxCloseRequestType {

}
