/**
 * WS-Policy namespace; only referenced through the XmlSeeAlso lists of the XTA port types.
 */
@XmlSchema(namespace = "http://www.w3.org/ns/ws-policy", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3.ns.ws_policy;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
