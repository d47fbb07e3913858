package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * TYPE der Nachricht verletzt die Schemavorgaben des Service
 **/

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageSchemaViolationExceptionType")
public class MessageSchemaViolationExceptionType
    extends ExceptionType
{


}
