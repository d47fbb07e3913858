/**
 * Puts this package's JAXB types in the transport namespace and qualifies their local elements.
 */
@XmlSchema(namespace = "http://www.calvilia.eu/ws/2008/05/transport", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
