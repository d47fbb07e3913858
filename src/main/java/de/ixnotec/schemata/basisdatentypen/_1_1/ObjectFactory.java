package de.ixnotec.schemata.basisdatentypen._1_1;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the de.ixnotec.schemata.basisdatentypen._1_1 package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * Lets JAXB know the Code type. The instance is empty because Code has no fields.
     */
    public Code createCode() {
        return new Code();
    }

}
