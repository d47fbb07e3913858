/*
 * Stand-in for the beN user management (UM), identity provider (IdP) and directory (VAS) REST
 * endpoints (not part of the program): a plain HTTP server on 127.0.0.1 at the paths of
 * ben.um.url, ben.idp.url and ben.vas.url, for the notary of <data>/ben/notary.json.
 * Login: GET {um}/login gives an authentication request; POST {idp} with Basic user:password and
 * that request gives an assertion (wrong user or password: 401); POST {um}/login with the assertion
 * gives the Base64 of the DER token (BenData.token). GET {um}/users/{uuid}/group-associations
 * (Basic or Bearer token) gives the notary's group with their SAFE-ID; GET {vas}/{safeId} (Bearer
 * token) gives the directory entry of the SAFE-ID (unknown: 404).
 */
package standin.ben;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BenRestServer implements AutoCloseable {

    private static final Pattern ID = Pattern.compile("ID=\"([^\"]+)\"");

    private final HttpServer server;
    private final BenData data;
    private final Set<String> requests = ConcurrentHashMap.newKeySet();
    private final Set<String> assertions = ConcurrentHashMap.newKeySet();

    private BenRestServer(Path data, int port, Properties settings) throws IOException {
        this.data = new BenData(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path(settings, "ben.um.url"), this::userManagement);
        server.createContext(path(settings, "ben.idp.url"), this::identityProvider);
        server.createContext(path(settings, "ben.vas.url"), this::directory);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (the port of ben.um.url; IdP and VAS share it). */
    public static BenRestServer start(Path data, int port, Properties settings) throws IOException {
        return new BenRestServer(data, port, settings);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void userManagement(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject notary = data.notary();
        if (path.endsWith("/login") && "GET".equals(exchange.getRequestMethod())) {
            String request = UUID.randomUUID().toString();
            requests.add(request);
            send(exchange, 200, "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + request + "\"/>");
        } else if (path.endsWith("/login")) {
            Matcher assertion = ID.matcher(body(exchange));
            boolean issued = assertion.find() && assertions.remove(assertion.group(1));
            send(exchange, issued ? 200 : 401, issued ? data.tokenBase64() : "unknown assertion");
        } else if (path.endsWith("/users/" + notary.getString("userUuid") + "/group-associations")) {
            if (authorized(exchange, true)) {
                send(exchange, 200, new JSONArray().put(new JSONObject().put("group", new JSONObject()
                        .put("id", notary.getString("groupId"))
                        .put("customAttributes", new JSONObject().put("govelloID", notary.getString("safeId"))))).toString());
            }
        } else {
            send(exchange, 404, "not found");
        }
    }

    /** Answers the authentication request of step 1 for the right user and password. */
    private void identityProvider(HttpExchange exchange) throws IOException {
        Matcher request = ID.matcher(body(exchange));
        if (!request.find() || !requests.remove(request.group(1))) {
            send(exchange, 400, "unknown authentication request");
        } else if (authorized(exchange, false)) {
            String assertion = UUID.randomUUID().toString();
            assertions.add(assertion);
            send(exchange, 200, "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" InResponseTo=\""
                    + request.group(1) + "\"><saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + assertion + "\"/></samlp:Response>");
        }
    }

    private void directory(HttpExchange exchange) throws IOException {
        JSONObject notary = data.notary();
        if (!authorized(exchange, true)) {
            return;
        }
        if (!exchange.getRequestURI().getPath().endsWith("/" + notary.getString("safeId"))) {
            send(exchange, 404, "unknown SAFE-ID");
            return;
        }
        send(exchange, 200, new JSONObject().put("safeEntity", new JSONObject()
                .put("safeId", notary.getString("safeId"))
                .put("givenName", notary.getString("givenName"))
                .put("surname", notary.getString("surname"))
                .put("title", notary.optString("title"))
                .put("salutation", notary.optString("salutation"))
                .put("addressCard", new JSONObject().put("city", notary.optString("city")))).toString());
    }

    /** Basic with the notary's user and password, or (where allowed) Bearer with their token; else answers 401. */
    private boolean authorized(HttpExchange exchange, boolean bearer) throws IOException {
        JSONObject notary = data.notary();
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (notary.getString("username") + ":" + notary.getString("password")).getBytes(StandardCharsets.UTF_8));
        if (header.equals(basic) || bearer && header.equals("Bearer " + data.tokenBase64())) {
            return true;
        }
        send(exchange, 401, "AuthnFailed");
        return false;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private static String path(Properties settings, String key) {
        return URI.create(settings.getProperty(key)).getPath();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
