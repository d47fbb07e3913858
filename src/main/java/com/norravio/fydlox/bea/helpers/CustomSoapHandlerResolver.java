package com.norravio.fydlox.bea.helpers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

/**
 * Handler chain of the project's own SOAP handlers for the beA ports. The project has none; the
 * JSESSIONID handler is put in front by SessionUtil itself. Each call returns a new mutable list.
 */
public class CustomSoapHandlerResolver implements HandlerResolver {

    /**
     * A new list on every call, because callers may add handlers to it; a shared list would
     * collect handlers across ports.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List<Handler> getHandlerChain(PortInfo portInfo) {
        return new ArrayList<>();
    }
}
