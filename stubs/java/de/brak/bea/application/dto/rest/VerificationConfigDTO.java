/* Stand-in for the beA SDK's VerificationConfigDTO: plain bean of the verification server settings. */
package de.brak.bea.application.dto.rest;

import lombok.Setter;

@Setter
public class VerificationConfigDTO {
    private String serverURL;
    private byte[] serverSignatureCertificate;
}
