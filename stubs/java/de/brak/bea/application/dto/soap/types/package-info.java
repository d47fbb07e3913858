/* Stand-in for the beA SDK's SOAP types package: its XML namespace, shared by the service and its request/response elements. */
@XmlSchema(namespace = BeAServicePortType.NAMESPACE, elementFormDefault = XmlNsForm.QUALIFIED)
package de.brak.bea.application.dto.soap.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
