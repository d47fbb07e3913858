package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Antwort-Header der MsgBox-Anfragen (out header MsgBoxResponse)
 *
 * <p>Java class for MsgBoxResponseType complex type. No content is read or written by the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgBoxResponseType")
public class MsgBoxResponseType {

}
