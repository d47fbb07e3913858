package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Anforderung einer Zustellquittung
 * 
 * 
 * <p>
 * Java class for DeliveryReceiptDemandType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeliveryReceiptDemandType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.calvilia.eu/ws/2008/05/transport}ReceiptDemandType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "DeliveryReceiptDemandType" )
public class DeliveryReceiptDemandType
    extends ReceiptDemandType
{

}
