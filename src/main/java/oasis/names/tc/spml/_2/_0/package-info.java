/**
 * Places the SPML types of this package, with their local elements, qualified in the SPML 2.0
 * namespace.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SPML:2:0", elementFormDefault = XmlNsForm.QUALIFIED)
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
