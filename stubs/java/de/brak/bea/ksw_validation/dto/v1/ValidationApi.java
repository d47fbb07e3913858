/* Stand-in for the beA SDK's ValidationApi: the REST API of the message validation service (no operations yet). */
package de.brak.bea.ksw_validation.dto.v1;

public interface ValidationApi {
}
