/* Stand-in for the beA SDK's CramAuthenticationService: client of the CRAM (challenge-response) login endpoint. */
package de.governikus.bea.beaToolkit.oidc;

import de.governikus.bea.beaToolkit.oidc.model.CreateCramSessionResponse;

import java.net.URI;

public class CramAuthenticationService {

    private final URI endpoint;

    private CramAuthenticationService(URI endpoint) {
        this.endpoint = endpoint;
    }

    public static CramAuthenticationService newInstance(URI endpoint) {
        return new CramAuthenticationService(endpoint);
    }

    /** Opens a CRAM session: its id and the challenge to sign. */
    public CreateCramSessionResponse startCramAuthentication() {
        throw new UnsupportedOperationException("not yet");
    }

    /** Answers the session's challenge with the signed challenge (CMS, detached). */
    public void updateCramAuthentication(String sessionId, byte[] signedChallenge) {
        throw new UnsupportedOperationException("not yet");
    }
}
