package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the SOAP 1.2 envelope namespace. The project uses none of its elements, so it declares none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor, as JAXB expects of a registry class.
     */
    public ObjectFactory() {
    }

}
