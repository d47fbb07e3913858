package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the XML Encryption namespace. The project uses none of its elements, so it declares none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor, as JAXB expects of a registry class.
     */
    public ObjectFactory() {
    }

}
