/**
 * Binds every JAXB type here to the XTA 211 namespace with qualified elements.
 */
@XmlSchema(namespace = "http://ixnotec.de/transport/xta/211", elementFormDefault = XmlNsForm.QUALIFIED)
package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
