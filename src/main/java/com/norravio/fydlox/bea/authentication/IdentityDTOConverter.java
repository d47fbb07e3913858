/*
 * Maps an IdentitySoapDTO to an IdentityDTO by copying name, first name, city and postal code, and
 * setting the ten other vCard fields listed to empty strings.
 */
package com.norravio.fydlox.bea.authentication;

import de.brak.bea.application.dto.rest.IdentityDTO;
import de.brak.bea.application.dto.soap.dto.IdentitySoapDTO;

public class IdentityDTOConverter {

    /**
     * The private constructor prevents instances, so the converter is used only through its static
     * method.
     */
    private IdentityDTOConverter() {

    }

    public static IdentityDTO convert(IdentitySoapDTO identitySoapDTO) {
        IdentityDTO identityDTO = new IdentityDTO();
        identityDTO.setvCardName(identitySoapDTO.getName());
        identityDTO.setvCardOrt(identitySoapDTO.getCity());
        identityDTO.setvCardPostleitzahl(identitySoapDTO.getPostalCode());
        identityDTO.setvCardVorname(identitySoapDTO.getFirstName());
        // These fields have no counterpart in the SOAP object, so they are set to empty strings
        // rather than left unset.
        identityDTO.setvCardAnrede("");
        identityDTO.setvCardBundesland("");
        identityDTO.setvCardEMail("");
        identityDTO.setvCardFax("");
        identityDTO.setvCardHausnummer("");
        identityDTO.setvCardLand("");
        identityDTO.setvCardMobiltelefon("");
        identityDTO.setvCardOrganisation("");
        identityDTO.setvCardStrasse("");
        identityDTO.setvCardTelefon("");
        return identityDTO;
    }
}
