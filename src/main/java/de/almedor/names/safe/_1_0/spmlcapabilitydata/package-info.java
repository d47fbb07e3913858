/**
 * Binds the whole package to its namespace and namespace-qualifies every local element as well.
 */
@XmlSchema(namespace = "urn:de:egov:names:safe:1.0:spmlCapabilityData", elementFormDefault = XmlNsForm.QUALIFIED)
package de.almedor.names.safe._1_0.spmlcapabilitydata;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
