/*
 * JAX-WS client service for the AttributeServiceOpenSearch service, sharing the same WSDL file as
 * the other attribute services. A default WSDL URL is parsed once when the class loads;
 * constructors either use it with the fixed service name or take a caller-supplied location,
 * service name and features. After construction, the port accessors ask the base Service for a
 * proxy implementing AttributeServicePortType, bound to the OpenSearch port name.
 */
package de.elrolix.attribute;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The WSDL location here repeats the literal parsed in the static block below; keep the two in
 * step.
 */
@WebServiceClient(name = "AttributeServiceOpenSearch", 
                  wsdlLocation = "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl",
                  targetNamespace = "http://attribute.elrolix.de/") 
public class AttributeServiceOpenSearch extends Service {

    /**
     * Holds the parsed default, or null if parsing failed; the static block assigns it exactly
     * once.
     */
    public final static URL WSDL_LOCATION;

    /**
     * Default service name for constructors that take no QName.
     */
    public final static QName SERVICE = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearch");
    /**
     * Port name used by both accessors; it has to match a port of this service in the WSDL.
     */
    public final static QName AttributeServiceOpenSearchPort = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearchPort");
    static {
        // Null start value, kept when the URL constructor throws.
        URL url = null;
        try {
            url = new URL("file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        } catch (MalformedURLException e) {
            // A malformed literal is logged at INFO and swallowed, so loading the class goes on.
            Logger.getLogger(AttributeServiceOpenSearch.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        }
        // Only assignment of the final field, made after either outcome of the parse.
        WSDL_LOCATION = url;
    }

    public AttributeServiceOpenSearch(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public AttributeServiceOpenSearch(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on the class-load default, which may be null after a parse failure.
     */
    public AttributeServiceOpenSearch() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    /**
     * Default WSDL and service name, plus the caller's features.
     */
    public AttributeServiceOpenSearch(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public AttributeServiceOpenSearch(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public AttributeServiceOpenSearch(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceOpenSearchPort")
    public AttributeServicePortType getAttributeServiceOpenSearchPort() {
        // Returns the base Service's proxy for the OpenSearch port as AttributeServicePortType.
        return super.getPort(AttributeServiceOpenSearchPort, AttributeServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceOpenSearchPort")
    public AttributeServicePortType getAttributeServiceOpenSearchPort(WebServiceFeature... features) {
        // Same as the no-argument accessor, but configures the given features on the proxy.
        return super.getPort(AttributeServiceOpenSearchPort, AttributeServicePortType.class, features);
    }

}
