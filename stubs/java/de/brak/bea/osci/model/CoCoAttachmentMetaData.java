/* Stand-in for the beA SDK's CoCoAttachmentMetaData: plain bean of one attachment named in an OSCI content container. */
package de.brak.bea.osci.model;

import lombok.Getter;
import lombok.Setter;

public class CoCoAttachmentMetaData {
    @Getter @Setter private String reference;
}
