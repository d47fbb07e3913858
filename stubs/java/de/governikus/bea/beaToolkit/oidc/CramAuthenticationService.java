/*
 * Stand-in for the beA SDK's CramAuthenticationService: client of the CRAM (challenge-response)
 * login endpoint. POST <endpoint> opens a session and answers {"id": ..., "challenge": Base64};
 * POST <endpoint>/<id> with the signed challenge (CMS, detached) completes it. Any other answer
 * than 2xx fails with a BeaException.
 */
package de.governikus.bea.beaToolkit.oidc;

import de.governikus.bea.beaToolkit.exceptions.BeaException;
import de.governikus.bea.beaToolkit.oidc.model.CreateCramSessionResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.json.JSONObject;

public class CramAuthenticationService {

    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final URI endpoint;

    private CramAuthenticationService(URI endpoint) {
        this.endpoint = endpoint;
    }

    public static CramAuthenticationService newInstance(URI endpoint) {
        return new CramAuthenticationService(endpoint);
    }

    /** Opens a CRAM session: its id and the challenge to sign. */
    public CreateCramSessionResponse startCramAuthentication() throws IOException, InterruptedException {
        JSONObject session = new JSONObject(send(HttpRequest.newBuilder(endpoint).POST(HttpRequest.BodyPublishers.noBody())));
        return new CreateCramSessionResponse(session.getString("id"), Base64.getDecoder().decode(session.getString("challenge")));
    }

    /** Answers the session's challenge with the signed challenge (CMS, detached). */
    public void updateCramAuthentication(String sessionId, byte[] signedChallenge) throws IOException, InterruptedException {
        send(HttpRequest.newBuilder(URI.create(endpoint + "/" + sessionId)).header("Content-Type", "application/pkcs7-signature")
                .POST(HttpRequest.BodyPublishers.ofByteArray(signedChallenge)));
    }

    private static String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new BeaException(new IOException("CRAM endpoint answered " + response.statusCode() + ": " + response.body()));
        }
        return response.body();
    }
}
