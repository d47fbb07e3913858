package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the XML Signature namespace. The project uses none of its elements, so it declares none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor, as JAXB expects of a registry class.
     */
    public ObjectFactory() {
    }

}
