/*
 * JAX-WS client service for the AttributeServiceOpenSearchV2 service, reading the same WSDL file
 * as the other attribute services. The static block parses a fixed default WSDL URL once;
 * constructors either use it with the V2 service name or accept the caller's own location, service
 * name and features. Callers then request the V2 port, which the base Service supplies as a proxy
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
 * Names the same WSDL literal that the static block turns into WSDL_LOCATION; a change must be
 * made in both places.
 */
@WebServiceClient(name = "AttributeServiceOpenSearchV2", 
                  wsdlLocation = "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl",
                  targetNamespace = "http://attribute.elrolix.de/") 
public class AttributeServiceOpenSearchV2 extends Service {

    /**
     * Parsed default location, left null when the literal is malformed; set once in the static
     * block.
     */
    public final static URL WSDL_LOCATION;

    /**
     * Service name used whenever a constructor receives no QName.
     */
    public final static QName SERVICE = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearchV2");
    /**
     * Port name for both accessors; the WSDL must declare a port by this name for the V2 service.
     */
    public final static QName AttributeServiceOpenSearchV2Port = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearchV2Port");
    static {
        // Begins null, so a failed parse simply leaves the field empty.
        URL url = null;
        try {
            url = new URL("file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        } catch (MalformedURLException e) {
            // Logs the malformed literal at INFO without rethrowing, letting class loading finish.
            Logger.getLogger(AttributeServiceOpenSearchV2.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:///C:/dev/fydlox/src/main/resources/wsdl/vas/VAS.wsdl");
        }
        // Final field assigned once, whether or not the parse succeeded.
        WSDL_LOCATION = url;
    }

    public AttributeServiceOpenSearchV2(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public AttributeServiceOpenSearchV2(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Takes the default computed at class load; a failed parse means null goes to the base
     * constructor.
     */
    public AttributeServiceOpenSearchV2() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    /**
     * Passes the features on with the default WSDL and the V2 service name.
     */
    public AttributeServiceOpenSearchV2(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public AttributeServiceOpenSearchV2(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public AttributeServiceOpenSearchV2(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceOpenSearchV2Port")
    public AttributeServicePortType getAttributeServiceOpenSearchV2Port() {
        // Obtains the base Service's proxy for the V2 port, typed as AttributeServicePortType.
        return super.getPort(AttributeServiceOpenSearchV2Port, AttributeServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AttributeServicePortType
     */
    @WebEndpoint(name = "AttributeServiceOpenSearchV2Port")
    public AttributeServicePortType getAttributeServiceOpenSearchV2Port(WebServiceFeature... features) {
        // Variant that applies the given features when creating the proxy.
        return super.getPort(AttributeServiceOpenSearchV2Port, AttributeServicePortType.class, features);
    }

}
