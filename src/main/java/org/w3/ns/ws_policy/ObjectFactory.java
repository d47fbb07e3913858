package org.w3.ns.ws_policy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the WS-Policy namespace. The project uses none of its elements, so it declares none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor, as JAXB expects of a registry class.
     */
    public ObjectFactory() {
    }

}
