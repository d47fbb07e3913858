/*
 * Implements the toolkit's KSWCommunicator interface. Identity, verification configuration and
 * message configuration are each loaded by wrapping a callable in Retryer.retry with a count of 5,
 * and any failure is wrapped in BeaException. loadCertificate builds on loadIdentity.
 * checkSecurityTokens makes no remote call and changes only the given object.
 */
package com.norravio.fydlox.bea.authentication;

import com.norravio.fydlox.bea.callables.GetIdentityData;
import com.norravio.fydlox.bea.callables.GetMessageConfig;
import com.norravio.fydlox.bea.callables.GetVerificationConfig;
import com.norravio.fydlox.common.utilities.Retryer;

import de.brak.bea.application.dto.rest.IdentityDTO;
import de.brak.bea.application.dto.rest.MessageConfigurationDTO;
import de.brak.bea.application.dto.rest.SecurityTokenCheckDTO;
import de.brak.bea.application.dto.rest.TokenDTO;
import de.brak.bea.application.dto.rest.VerificationConfigDTO;
import de.brak.bea.application.dto.soap.dto.VerificationConfigSoapDTO;
import de.governikus.bea.beaToolkit.exceptions.BeaException;
import de.governikus.bea.kswtoolkit.KSWCommunicator;

public class KSWCommunicatorImpl implements KSWCommunicator {

    public byte[] loadCertificate(final String safeID, final String sessionID) throws BeaException {
        IdentityDTO identityDTO = loadIdentity(safeID, sessionID);
        // Errors from loadIdentity already arrive as BeaException and pass through unchanged.
        return identityDTO.getAuthCertificate();
    }

    @Override
    public IdentityDTO loadIdentity(final String safeID, final String sessionID) throws BeaException {
        try {
            final GetIdentityData getIdentityData = new GetIdentityData(safeID, sessionID);
            return Retryer.retry(getIdentityData, 5);
        }catch(Exception e){
            // Only the identity load prints the stack trace before wrapping; the other loaders
            // wrap the exception silently.
            e.printStackTrace();
            throw new BeaException(e);
        }
    }

    // marks every given certificate as active without checking it
    public SecurityTokenCheckDTO checkSecurityTokens(final SecurityTokenCheckDTO securityTokenCheck,
            final String sessionID) throws BeaException {
        for (final String certificateThumbprint : securityTokenCheck.getCertificateThumbprints()) {
            // An existing entry for the thumbprint is reused, and a missing one is created and
            // stored. A thumbprint listed twice therefore updates the same entry.
            TokenDTO tokenDTO = (TokenDTO) securityTokenCheck.getCheckedCertificateThumbprints()
                    .get(certificateThumbprint);

            if (tokenDTO == null) {
                tokenDTO = new TokenDTO();
                securityTokenCheck.getCheckedCertificateThumbprints().put(certificateThumbprint,
                        tokenDTO);
            }

            tokenDTO.setActive(true);
        }
        // The same object is returned after being changed in place, not a copy.
        return securityTokenCheck;
    }

    public VerificationConfigDTO loadVerificationConfig(final String sessionID) throws BeaException {
        try {
            final GetVerificationConfig getVerificationConfig = new GetVerificationConfig(sessionID);
            // The SOAP result is converted by hand, and only the server URL and the server
            // signature certificate are copied into the REST DTO.
            final VerificationConfigSoapDTO soapConfig = Retryer.retry(getVerificationConfig, 5);

            final VerificationConfigDTO result = new VerificationConfigDTO();
            result.setServerURL(soapConfig.getServerURL());
            result.setServerSignatureCertificate(soapConfig.getServerSignatureCertificate());
            return result;
        } catch (Exception e) {
            throw new BeaException(e);
        }
    }

    public MessageConfigurationDTO loadMessageConfig(String sessionID) throws BeaException {
        try {
            final GetMessageConfig getMessageConfig = new GetMessageConfig(sessionID);
            // The callable's result is returned directly, with no conversion, unlike the
            // verification configuration above.
            return Retryer.retry(getMessageConfig, 5);
        } catch (Exception e) {
            throw new BeaException(e);
        }
    }
}
