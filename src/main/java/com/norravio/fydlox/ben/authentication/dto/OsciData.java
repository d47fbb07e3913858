/*
 * Mutable bean that Jackson fills from a JSON object through its setters. The class-level
 * annotation makes Jackson skip keys that have no matching property instead of failing, and any
 * key that is absent leaves its field null.
 */
package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OsciData {
    /**
     * Jackson names this property after the getter and setter pair, so it binds to the JSON key
     * alternativeUserId. The Boolean wrapper lets an absent key stay null rather than becoming
     * false.
     */
    private Boolean isAlternativeUserId;
    /**
     * These values are kept as plain strings; nothing here parses them into numbers or flags.
     */
    private String messageSize;
    private String messageSplitting;
    private String osciManagerCertificate;
    private String osciManagerUrl;
    private String readerCertificate;
    private String recipientCertificate;

    public Boolean getAlternativeUserId() {
        return isAlternativeUserId;
    }

    public void setAlternativeUserId(Boolean alternativeUserId) {
        isAlternativeUserId = alternativeUserId;
    }

    public String getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(String messageSize) {
        this.messageSize = messageSize;
    }

    public String getMessageSplitting() {
        return messageSplitting;
    }

    public void setMessageSplitting(String messageSplitting) {
        this.messageSplitting = messageSplitting;
    }

    public String getOsciManagerCertificate() {
        return osciManagerCertificate;
    }

    public void setOsciManagerCertificate(String osciManagerCertificate) {
        this.osciManagerCertificate = osciManagerCertificate;
    }

    public String getOsciManagerUrl() {
        return osciManagerUrl;
    }

    public void setOsciManagerUrl(String osciManagerUrl) {
        this.osciManagerUrl = osciManagerUrl;
    }

    public String getReaderCertificate() {
        return readerCertificate;
    }

    public void setReaderCertificate(String readerCertificate) {
        this.readerCertificate = readerCertificate;
    }

    public String getRecipientCertificate() {
        return recipientCertificate;
    }

    public void setRecipientCertificate(String recipientCertificate) {
        this.recipientCertificate = recipientCertificate;
    }
}
