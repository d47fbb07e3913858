/* Stand-in for the beA SDK's Vhn2CoCoCreatorImpl: builds the VHN content container XML of a message's attachments. */
package de.brak.bea.osci.vhn2.service.impl;

import de.brak.bea.osci.model.CoCoAttachmentMetaData;

import java.nio.charset.Charset;
import java.util.List;

public class Vhn2CoCoCreatorImpl {

    private final Charset charset;

    public Vhn2CoCoCreatorImpl(Charset charset) {
        this.charset = charset;
    }

    public String getVhnCoco(List<CoCoAttachmentMetaData> attachments) {
        throw new UnsupportedOperationException("not yet");
    }
}
