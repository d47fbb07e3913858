package de.almedor.names.safe._1_0.spmlcapabilitydata;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the de.almedor.names.safe._1_0.spmlcapabilitydata package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _IdentityMetadata_QNAME = new QName("urn:de:egov:names:safe:1.0:spmlCapabilityData", "IdentityMetadata");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.almedor.names.safe._1_0.spmlcapabilitydata
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link IdentityMetadataType }
     * 
     */
    public IdentityMetadataType createIdentityMetadataType() {
        // This is a plain instance with both fields null. It is not a root element by itself; wrap
        // it with createIdentityMetadata to marshal it.
        return new IdentityMetadataType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IdentityMetadataType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:de:egov:names:safe:1.0:spmlCapabilityData", name = "IdentityMetadata")
    public JAXBElement<IdentityMetadataType> createIdentityMetadata(IdentityMetadataType value) {
        // The null scope makes IdentityMetadata a global element. A null value is accepted and
        // yields an element with no content.
        return new JAXBElement<IdentityMetadataType>(_IdentityMetadata_QNAME, IdentityMetadataType.class, null, value);
    }

}
