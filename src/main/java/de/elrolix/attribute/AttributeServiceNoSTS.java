/*
 * JAX-WS client service for the AttributeServiceNoSTS service. It fixes the service and port
 * names, turns a fixed WSDL file URL into a default location once at class load, and lets callers
 * use that default or pass their own WSDL location, service name and features. A caller constructs
 * the service first and then asks it for the port, which the base Service returns as a proxy
 * implementing AttributeServicePortType.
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
 * The WSDL location given here is the same literal that the static block parses into
 * WSDL_LOCATION, so changing one without the other makes them disagree.
 */
@WebServiceClient(name = "AttributeServiceNoSTS", 
                  wsdlLocation = "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl",
                  targetNamespace = "http://attribute.elrolix.de/") 
public class AttributeServiceNoSTS extends Service {

    /**
     * Null when the literal fails to parse; because it is final, the static block is its only
     * assignment.
     */
    public final static URL WSDL_LOCATION;

    /**
     * Service name used by every constructor that takes no QName.
     */
    public final static QName SERVICE = new QName("http://attribute.elrolix.de/", "AttributeServiceNoSTS");
    /**
     * Port name handed to getPort; it must name a port declared for the service in the WSDL.
     */
    public final static QName AttributeServiceNoSTSPort = new QName("http://attribute.elrolix.de/", "AttributeServiceNoSTSPort");
    static {
        // Starts as null so that a parse failure leaves the field null while the class still
        // loads.
        URL url = null;
        try {
            url = new URL("file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO and not rethrown, so class initialisation carries
            // on.
            Logger.getLogger(AttributeServiceNoSTS.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        }
        // The single assignment of the final field, reached on both the success and the failure
        // path.
        WSDL_LOCATION = url;
    }

    public AttributeServiceNoSTS(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public AttributeServiceNoSTS(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the class-load default; if parsing failed, null is passed on as the WSDL location.
     */
    public AttributeServiceNoSTS() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    /**
     * Forwards the features to the base constructor together with the default WSDL and service
     * name.
     */
    public AttributeServiceNoSTS(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public AttributeServiceNoSTS(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public AttributeServiceNoSTS(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceNoSTSPort")
    public AttributeServicePortType getAttributeServiceNoSTSPort() {
        // Asks the base Service for a proxy of the fixed port, typed as AttributeServicePortType.
        return super.getPort(AttributeServiceNoSTSPort, AttributeServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceNoSTSPort")
    public AttributeServicePortType getAttributeServiceNoSTSPort(WebServiceFeature... features) {
        // Same lookup, with the given features applied to the proxy.
        return super.getPort(AttributeServiceNoSTSPort, AttributeServicePortType.class, features);
    }

}
