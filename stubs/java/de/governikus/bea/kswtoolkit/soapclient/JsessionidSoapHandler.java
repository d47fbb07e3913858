/*
 * Stand-in for the beA SDK's JsessionidSoapHandler: a JAX-WS handler of the SOAP port that records
 * the JSESSIONID the server sets (Set-Cookie) in its JsessionidManager and sends it back (Cookie)
 * on later requests. A logical handler, so that it needs no SAAJ implementation.
 */
package de.governikus.bea.kswtoolkit.soapclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

public class JsessionidSoapHandler implements LogicalHandler<LogicalMessageContext> {

    private static final Pattern JSESSIONID = Pattern.compile("(?:^|[;,]\\s*)JSESSIONID=([^;,\\s]+)");

    private final JsessionidManager manager;

    public JsessionidSoapHandler(JsessionidManager manager) {
        this.manager = manager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(LogicalMessageContext context) {
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            String jsessionid = manager.get();
            if (jsessionid != null) {
                Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
                headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
                headers.put("Cookie", List.of("JSESSIONID=" + jsessionid));
                context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
            }
        } else {
            Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_RESPONSE_HEADERS);
            if (headers != null) {
                headers.forEach((name, values) -> {
                    if ("Set-Cookie".equalsIgnoreCase(name) && values != null) {
                        values.forEach(this::record);
                    }
                });
            }
        }
        return true;
    }

    private void record(String setCookie) {
        Matcher matcher = JSESSIONID.matcher(setCookie);
        if (matcher.find()) {
            manager.set(matcher.group(1));
        }
    }

    @Override
    public boolean handleFault(LogicalMessageContext context) {
        return handleMessage(context);
    }

    @Override
    public void close(MessageContext context) {
        // nothing held per message
    }
}
