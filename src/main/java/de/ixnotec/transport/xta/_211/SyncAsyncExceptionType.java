package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Repräsentiert einen Fehler vom Typ SyncAsync
 * 
 * 
 * <p>
 * Java class for SyncAsyncExceptionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * 
 *      <complexType name="SyncAsyncExceptionType">
 *        <complexContent>
 *          <extension base="{http://ixnotec.de/transport/xta/211}ExceptionType">
 *          </extension>
 *        </complexContent>
 *      </complexType>
 *      
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "SyncAsyncExceptionType" )
public class SyncAsyncExceptionType
    extends ExceptionType
{

}
