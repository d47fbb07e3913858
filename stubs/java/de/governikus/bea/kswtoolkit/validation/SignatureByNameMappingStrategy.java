/* Stand-in for the beA SDK's SignatureByNameMappingStrategy: matches detached signatures to attachments by file name. */
package de.governikus.bea.kswtoolkit.validation;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;

import java.util.List;

public class SignatureByNameMappingStrategy {

    private final List<AttachmentSoapDTO> attachments;

    public SignatureByNameMappingStrategy(List<AttachmentSoapDTO> attachments) {
        this.attachments = attachments;
    }
}
