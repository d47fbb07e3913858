/* Stand-in for the beA SDK's SecurityTokenCheckDTO: plain bean of certificate thumbprints and their check results. */
package de.brak.bea.application.dto.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class SecurityTokenCheckDTO {
    private final List<String> certificateThumbprints = new ArrayList<>();
    private final Map<String, TokenDTO> checkedCertificateThumbprints = new HashMap<>();
}
