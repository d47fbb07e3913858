/* Stand-in for the beA SDK's KSWCommunicator: the callback through which the toolkit asks the client software for server data. */
package de.governikus.bea.kswtoolkit;

import de.brak.bea.application.dto.rest.IdentityDTO;

public interface KSWCommunicator {

    IdentityDTO loadIdentity(String safeId, String sessionId);
}
