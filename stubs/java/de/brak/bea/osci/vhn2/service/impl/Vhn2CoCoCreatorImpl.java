/*
 * Stand-in for the beA SDK's Vhn2CoCoCreatorImpl: builds the VHN content container XML of a
 * message's VHN attachments (one osci:Attachment reference each; prefix osci declared by the
 * enclosing OSCI document).
 */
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
        StringBuilder coco = new StringBuilder("<osci:ContentContainer Id=\"vhn\">\n");
        for (CoCoAttachmentMetaData attachment : attachments) {
            coco.append("  <osci:Attachment Ref=\"cid:").append(attachment.getReference().replace("&", "&amp;")
                    .replace("\"", "&quot;").replace("<", "&lt;")).append("\" Charset=\"").append(charset.name()).append("\"/>\n");
        }
        return coco.append("</osci:ContentContainer>").toString();
    }
}
