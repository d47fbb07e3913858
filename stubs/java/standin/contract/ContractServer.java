/*
 * Stand-in for the contract (billing) server, the log upload and the new-beN-export switch: a
 * plain HTTP server on 127.0.0.1. It answers UNPAID: a known licence code maps to its contract with
 * status Inactive, the validity check says Inactive and sends no DecryptionKey. Only a test's own
 * in-process call of markActive makes a contract Active; no HTTP call, setting or file does.
 * Contracts come from <data>/contract/contracts.json; what set-safe-id, set-confidential,
 * request-email and send-log-file send is kept in memory while the server runs.
 */
package standin.contract;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContractServer implements AutoCloseable {

    private static final DateTimeFormatter INACTIVE_SINCE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");

    private final HttpServer server;
    private final Path data;
    private final String apiKeyName;
    private final String apiKey;
    private final Map<String, JSONObject> contractsByCode = new HashMap<>();
    private final Map<String, JSONObject> contractsById = new HashMap<>();
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> registeredSafeIds = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> confidentialDecisions = new ConcurrentHashMap<>();
    private final List<JSONObject> emailRequests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> logReports = new CopyOnWriteArrayList<>();

    private ContractServer(Path data, int port, Properties settings) throws IOException {
        this.data = data;
        this.apiKeyName = settings.getProperty("api.key.name");
        this.apiKey = settings.getProperty("api.key");
        JSONArray contracts = new JSONArray(Files.readString(data.resolve("contract/contracts.json")));
        for (int i = 0; i < contracts.length(); i++) {
            JSONObject contract = contracts.getJSONObject(i);
            contractsByCode.put(contract.getString("licenseCode"), contract);
            contractsById.put(contract.getString("contractId"), contract);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path(settings, "contract.from.reference.url"), this::contractFromReference);
        server.createContext(path(settings, "check.contract.validity.url"), this::checkValidity);
        server.createContext(path(settings, "set.safe.id.url") + "/set-confidential", this::setConfidential);
        server.createContext(path(settings, "set.safe.id.url"), this::setSafeId);
        server.createContext(path(settings, "request.email.url"), this::requestEmail);
        server.createContext(path(settings, "send.log.file"), this::sendLogFile);
        server.createContext(path(settings, "new.ben.export.check"), this::newBenExport);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port, serving the contracts of the data folder. */
    public static ContractServer start(Path data, int port, Properties settings) throws IOException {
        return new ContractServer(data, port, settings);
    }

    /** Marks a contract as paid. Only for a test's own in-process call. */
    public void markActive(String contractId) {
        active.add(contractId);
    }

    public List<JSONObject> emailRequests() {
        return emailRequests;
    }

    public List<JSONObject> logReports() {
        return logReports;
    }

    public Map<String, JSONObject> registeredSafeIds() {
        return registeredSafeIds;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void contractFromReference(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JSONObject contract = contractsByCode.get(query(exchange, "referenceCode"));
        if (contract == null) {
            send(exchange, 404, "unknown licence code");
            return;
        }
        String contractId = contract.getString("contractId");
        JSONObject answer = new JSONObject()
                .put("contractId", contractId)
                .put("mailboxType", contract.getString("mailboxType"))
                .put("status", status(contractId));
        JSONObject registered = registeredSafeIds.get(contractId);
        if (registered != null) {
            answer.put("safeId", registered.getString("safe_id"));
        }
        send(exchange, 200, answer.toString());
    }

    private void checkValidity(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String contractId = query(exchange, "contractId");
        JSONObject contract = contractsById.get(contractId);
        if (contract == null) {
            send(exchange, 404, "unknown contract");
            return;
        }
        boolean paid = active.contains(contractId);
        JSONObject answer = new JSONObject()
                .put("Status", status(contractId))
                .put("InactiveSince", paid ? "" : LocalDateTime.parse(contract.getString("inactiveSince")).format(INACTIVE_SINCE))
                .put("minVersion", contract.getString("minVersion"));
        JSONObject registered = registeredSafeIds.get(contractId);
        if (registered != null) {
            answer.put("SafeId", registered.getString("safe_id")).put("FullName", registered.getString("full_name"));
        }
        JSONObject confidential = confidentialDecisions.get(contractId);
        answer.put("Confidential", confidential == null ? "{}" : confidential.toString());
        send(exchange, 200, answer.toString());
    }

    private void setSafeId(HttpExchange exchange) throws IOException {
        JSONObject body = contractBody(exchange);
        if (body != null) {
            registeredSafeIds.put(body.getString("contract_id"), body);
            send(exchange, 200, "{}");
        }
    }

    private void setConfidential(HttpExchange exchange) throws IOException {
        JSONObject body = contractBody(exchange);
        if (body != null) {
            confidentialDecisions.computeIfAbsent(body.getString("contract_id"), id -> new JSONObject())
                    .put(body.getString("user_id"), body.getString("confidential_message"));
            send(exchange, 200, "{}");
        }
    }

    private void requestEmail(HttpExchange exchange) throws IOException {
        JSONObject body = contractBody(exchange);
        if (body != null) {
            emailRequests.add(body);
            send(exchange, 200, "{}");
        }
    }

    private void sendLogFile(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!body.has("log")) {
            send(exchange, 400, "no log");
            return;
        }
        logReports.add(body);
        send(exchange, 200, "{}");
    }

    private void newBenExport(HttpExchange exchange) throws IOException {
        Path flag = data.resolve("contract/new-ben-export.txt");
        send(exchange, 200, Files.exists(flag) ? Files.readString(flag).trim() : "false");
    }

    /** The JSON body of an authorized request about a known contract, or null once answered with an error. */
    private JSONObject contractBody(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return null;
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!contractsById.containsKey(body.optString("contract_id"))) {
            send(exchange, 404, "unknown contract");
            return null;
        }
        return body;
    }

    private String status(String contractId) {
        return active.contains(contractId) ? "Active" : "Inactive";
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (apiKey.equals(exchange.getRequestHeaders().getFirst(apiKeyName))) {
            return true;
        }
        send(exchange, 401, "wrong api key");
        return false;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String path(Properties settings, String key) {
        return java.net.URI.create(settings.getProperty(key)).getPath();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
