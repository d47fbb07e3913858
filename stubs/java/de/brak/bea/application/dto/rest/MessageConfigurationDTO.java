/* Stand-in for the beA SDK's MessageConfigurationDTO: plain bean of the attachment limits. */
package de.brak.bea.application.dto.rest;

import java.util.List;

import lombok.Setter;

@Setter
public class MessageConfigurationDTO {
    private int maxAttachmentCount;
    private long maxAttachmentSizeInKB;
    private List<String> attachmentExtensionBlacklist;
}
