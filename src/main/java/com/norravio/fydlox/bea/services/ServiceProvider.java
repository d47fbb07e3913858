/*
 * Builds a configured SOAP port proxy for a server base URL. It loads the service description from
 * the server's WSDL with retries, can install the custom SOAP handler chain, and points the proxy
 * at the endpoint with HTTP session upkeep switched on. The private constructor leaves only the
 * static methods in use.
 */
package com.norravio.fydlox.bea.services;

import com.norravio.fydlox.bea.callables.GetBeaPortTypeService;
import com.norravio.fydlox.bea.helpers.CustomSoapHandlerResolver;
import com.norravio.fydlox.common.utilities.Retryer;

import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.governikus.bea.beaToolkit.exceptions.BeaException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.ws.BindingProvider;

public class ServiceProvider {

    private ServiceProvider() {
    }

    public static BeAServicePortType getBeAPort(String server) throws MalformedURLException {
        // Defaults to installing the custom handler chain.
        return getBeAPort(server, true);
    }

    public static BeAServicePortType getBeAPort(String server, boolean useCustomSoapHandler) throws MalformedURLException {
        // Example: server S gives the endpoint S/bea/BeAPortType/BeAServiceV10 and the WSDL URL
        // S/bea/BeAPortType/BeAServiceV10?wsdl; a trailing slash on S would double the slash.
        String url = server + "/bea/BeAPortType/BeAServiceV10";
        BeAPortTypeService service;
        try {
            GetBeaPortTypeService getBeaPortTypeService = new GetBeaPortTypeService(new URL(url + "?wsdl"));
            service = Retryer.retry(getBeaPortTypeService, 5);
        } catch (Exception e) {
            // A malformed URL is caught here along with any retry failure, and both surface as
            // BeaException.
            e.printStackTrace();
            throw new BeaException(e);
        }

        if (useCustomSoapHandler) {
            // This must come before getCallBackHandler, because JAX-WS applies a service's handler
            // resolver to proxies created after it is set.
            service.setHandlerResolver(new CustomSoapHandlerResolver());
        }
        BeAServicePortType beAPortType = service.getCallBackHandler();
        BindingProvider provider = (BindingProvider) beAPortType;
        provider.getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Overrides the address the WSDL declares, so calls go to the same server the WSDL came
        // from.
        provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        return beAPortType;
    }

}
