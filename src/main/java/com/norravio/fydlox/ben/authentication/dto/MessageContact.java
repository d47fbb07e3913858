package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Message contact of a safe entity, holding its OSCI data; unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageContact {

    /**
     * Null when the contact carries no OSCI data, so check it before reading further.
     */
    private OsciData osciData;

    public OsciData getOsciData() {
        return osciData;
    }

    public void setOsciData(OsciData osciData) {
        this.osciData = osciData;
    }
}
