/* Stand-in for the beA SDK's LoginUserRequest (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class LoginUserRequest {
    private String certificateThumbprint;
    private String cramSessionId;

    public LoginUserRequest withCertificateThumbprint(String value) {
        this.certificateThumbprint = value;
        return this;
    }

    public LoginUserRequest withCramSessionId(String value) {
        this.cramSessionId = value;
        return this;
    }
}
