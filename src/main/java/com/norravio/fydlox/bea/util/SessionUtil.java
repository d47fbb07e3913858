/*
 * Holds one process-wide SOAP port proxy, its session-ID manager and an optional SSL context in
 * static fields. getInstance builds the proxy on first use, and again whenever the port is null.
 * It installs a handler chain that starts with the session-ID handler, followed by the custom
 * handlers, and points the proxy at the configured server. The SSL context can be set before or
 * after the proxy exists, because it is applied both when set and when the proxy is built.
 */
package com.norravio.fydlox.bea.util;

import com.norravio.fydlox.bea.helpers.CustomSoapHandlerResolver;
import com.norravio.fydlox.ui.AppConfig;

import de.brak.bea.application.dto.soap.types.BeAPortType;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.governikus.bea.kswtoolkit.soapclient.JsessionidManager;
import de.governikus.bea.kswtoolkit.soapclient.JsessionidSoapHandler;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

public class SessionUtil {
    /**
     * All state is static, so every SessionUtil instance returns the same port and manager.
     */
    static private SessionUtil instance;
    static private BeAServicePortType beAPortType;
    static private JsessionidManager jsessionidManager;
    static private javax.net.ssl.SSLContext beaSSLContext;

    private SessionUtil() {

    }

    public static void setBeaSSLContext(SSLContext sslContext) {
        beaSSLContext = sslContext;
        // Takes effect at once when the port exists; otherwise getInstance applies it after
        // building the port.
        applySSLContextToBinding();
    }

    private static void applySSLContextToBinding() {
        if (beAPortType != null && beaSSLContext != null) {
            BindingProvider provider = (BindingProvider) beAPortType;
            // JAX-WS reference implementation property that makes the proxy open HTTPS connections
            // with this context's socket factory.
            provider.getRequestContext()
                    .put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                            beaSSLContext.getSocketFactory());
        }
    }

    public static SessionUtil getInstance() {
        if(instance==null|| beAPortType == null) {
            instance = new SessionUtil();
            // A rebuild replaces the manager too, so a manager obtained before the rebuild is no
            // longer the one in use.
            jsessionidManager = new JsessionidManager();
            BeAPortType portType = new BeAPortType();
            JsessionidSoapHandler jsessionidHandler = new JsessionidSoapHandler(jsessionidManager);
            portType.setHandlerResolver(portInfo -> {
                // custom handler resolver, to incorporate JSESSION_ID
                List<Handler> handlers=new ArrayList<>();
                // The session-ID handler comes first in the chain, ahead of the custom handlers.
                handlers.add(jsessionidHandler);
                handlers.addAll(new CustomSoapHandlerResolver().getHandlerChain(portInfo));
                return handlers;
            });
            beAPortType = portType.getBeAServiceV10();

            BindingProvider provider = (BindingProvider) beAPortType;
            provider.getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            // The server URL is read only at build time, so an existing proxy does not see later
            // changes in AppConfig.
            String endpointAddress = AppConfig.getInstance().getBeaServerUrl() + "/bea/BeAPortType/BeAServiceV10";
            provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress);

            applySSLContextToBinding();

        }
        return instance;
    }



    public BeAServicePortType getBeAPortType() {
        return beAPortType;
    }

    public JsessionidManager getJsessionidManager() {
        return jsessionidManager;
    }


}
