/**
 * Namespace derived from the package name by the JAXB naming rules.
 */
@XmlSchema(namespace = "http://ixnotec.de/schemata/basisdatentypen/1_1")
package de.ixnotec.schemata.basisdatentypen._1_1;

import javax.xml.bind.annotation.XmlSchema;
