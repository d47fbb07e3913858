/*
 * Collects the text values that fill the MessageFolderName placeholders for one message, keyed by
 * MessageFolderName element, together with the message's safe id. fromMessageMetadataAndDirection
 * copies the subject and processing number, splits the deliver and fetch times into separate date
 * and time strings, and assigns sender and recipient to the own and external sides according to
 * the direction. getMetadataValueByProperty then reads each value back when a folder name is
 * built.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.utilities.TimeHelpers;

import java.util.HashMap;
import java.util.Map;

public class MessageFolderNameMetadata {
    // contains the metadata as values for the keys of MessageFolderName
    Map<MessageFolderName, String> metadata = new HashMap<>();
    String messageId;

    public static MessageFolderNameMetadata fromMessageMetadataAndDirection(MessageMetadata metadata, MessageDirection direction) {
        MessageFolderNameMetadata result = new MessageFolderNameMetadata();
        result.messageId = metadata.getMessageSafeId();

        result.setMetadataValueByProperty(MessageFolderName.subject, metadata.getSubject());
        result.setMetadataValueByProperty(MessageFolderName.number, metadata.getProcessingNumber());
        result.setMetadataValueByProperty(MessageFolderName.deliverDate, TimeHelpers.formatDateForFolderName(metadata.getDeliverTime()));
        result.setMetadataValueByProperty(MessageFolderName.deliverTime, TimeHelpers.formatTimeForFolderName(metadata.getDeliverTime()));
        result.setMetadataValueByProperty(MessageFolderName.receiveDate, TimeHelpers.formatDateForFolderName(metadata.getFetchTime()));
        result.setMetadataValueByProperty(MessageFolderName.receiveTime, TimeHelpers.formatTimeForFolderName(metadata.getFetchTime()));
        // Only inbound maps the recipient to the own side and the sender to the external side;
        // every other direction, including null, takes the else branch, which swaps them.
        if (MessageDirection.inbound.equals(direction)) {
            result.setMetadataValueByProperty(MessageFolderName.ownName, metadata.getRecipientName());
            result.setMetadataValueByProperty(MessageFolderName.externalName, metadata.getSenderName());
            result.setMetadataValueByProperty(MessageFolderName.ownRef, metadata.getRecipientReference());
            result.setMetadataValueByProperty(MessageFolderName.externalRef, metadata.getSenderReference());
        } else {
            result.setMetadataValueByProperty(MessageFolderName.ownName, metadata.getSenderName());
            result.setMetadataValueByProperty(MessageFolderName.externalName, metadata.getRecipientName());
            result.setMetadataValueByProperty(MessageFolderName.ownRef, metadata.getSenderReference());
            result.setMetadataValueByProperty(MessageFolderName.externalRef, metadata.getRecipientReference());
        }

        return result;
    }

    /**
     * Returns an empty string for an element that was never set, so callers can concatenate
     * without null checks; an element explicitly set to null still returns null because
     * containsKey is then true.
     */
    public String getMetadataValueByProperty(MessageFolderName element) {
        if (metadata.containsKey(element)) {
            return metadata.get(element);
        }
        return "";
    }

    /**
     * A second call for the same element overwrites the earlier value.
     */
    public void setMetadataValueByProperty(MessageFolderName element, String value) {
        metadata.put(element, value);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
