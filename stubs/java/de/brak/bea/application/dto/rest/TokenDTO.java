/* Stand-in for the beA SDK's TokenDTO: plain bean of one security token's state. */
package de.brak.bea.application.dto.rest;

import lombok.Setter;

public class TokenDTO {
    @Setter private boolean active;
}
