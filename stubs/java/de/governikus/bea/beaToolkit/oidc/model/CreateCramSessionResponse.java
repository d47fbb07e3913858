/* Stand-in for the beA SDK's CreateCramSessionResponse: a new CRAM session's id and challenge. */
package de.governikus.bea.beaToolkit.oidc.model;

public record CreateCramSessionResponse(String id, byte[] challenge) {
}
