/**
 * SOAP 1.2 envelope namespace; only referenced through the XmlSeeAlso lists of the XTA port types.
 */
@XmlSchema(namespace = "http://www.w3.org/2003/05/soap-envelope", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
