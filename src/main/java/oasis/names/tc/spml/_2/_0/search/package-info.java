/**
 * Puts every JAXB-bound class in this package into the SPML search namespace, with
 * namespace-qualified elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SPML:2:0:search", elementFormDefault = XmlNsForm.QUALIFIED)
package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
