package com.norravio.fydlox.common.dto;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Data;

/**
 * Metadata of one archived message, filled step by step while a message is processed. Values not
 * set stay null (booleans false).
 */
@Data
public class MessageMetadata {
    private String messageType;
    private String messageSafeId;
    private String subject;
    private String processingNumber;
    /**
     * Kept in XML form, including any time-zone offset from the source document.
     */
    private XMLGregorianCalendar deliverTime;
    private XMLGregorianCalendar fetchTime;
    private String senderName;
    private String recipientName;
    private String senderReference;
    private String recipientReference;
    private String senderSafeId;
    private String recipientSafeId;
    /**
     * Plain booleans default to false, so "not set" and "false" look the same.
     */
    private boolean secureTransmission;
    private boolean eebRequired;
}
