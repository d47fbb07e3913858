/**
 * Qualified form puts local elements of this package in the 2014/10 transport namespace.
 */
@XmlSchema(namespace = "http://www.calvilia.eu/ws/2014/10/transport", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
