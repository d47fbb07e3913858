/**
 * Places every element and type of this package in its namespace.
 */
@XmlSchema(namespace = "http://pelvodor.de/soap")
package de.pelvodor.soap;

import javax.xml.bind.annotation.XmlSchema;
