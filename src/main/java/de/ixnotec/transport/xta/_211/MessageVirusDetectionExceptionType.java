package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * TYPE Schadcode wurde vom Service erkannt
 **/

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageVirusDetectionExceptionType")
public class MessageVirusDetectionExceptionType
    extends ExceptionType
{


}
