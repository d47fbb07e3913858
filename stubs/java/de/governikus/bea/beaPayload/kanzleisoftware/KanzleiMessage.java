/* Stand-in for the beA SDK's KanzleiMessage: plain bean of a decrypted message (subject, business cards, metadata). */
package de.governikus.bea.beaPayload.kanzleisoftware;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class KanzleiMessage {
    private String subject;
    private String htmlBusinessCard;
    private String xmlBusinessCard;
    private MetaData metaData;

    @Getter
    @AllArgsConstructor
    public static class MetaData {
        private Boolean eebAngefordert;
        private String referenceNumberSender;
        private String referenceNumberRecipient;
    }
}
