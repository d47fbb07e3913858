/* Stand-in for the beA SDK's CramSessionData: a CRAM session id with the certificate that answered it. */
package de.governikus.bea.beaToolkit.oidc.model;

import java.security.cert.X509Certificate;

public record CramSessionData(String cramSessionId, X509Certificate certificate) {
}
