/* Stand-in for the beA SDK's SOAP data types package: their XML namespace. */
@XmlSchema(namespace = "http://brak.de/bea/application/dto/soap/dto10", elementFormDefault = XmlNsForm.QUALIFIED)
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
