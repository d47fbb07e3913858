package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the WS-Security secext namespace. The project uses none of its elements, so it declares none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor, as JAXB expects of a registry class.
     */
    public ObjectFactory() {
    }

}
