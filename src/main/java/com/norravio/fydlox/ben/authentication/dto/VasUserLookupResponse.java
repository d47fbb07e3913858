package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Root of the VAS answer to a SAFE-ID lookup; unknown properties are ignored when it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VasUserLookupResponse {

    /**
     * Null when the JSON has no safeEntity property; callers must check it before going deeper.
     */
    private SafeEntity safeEntity;

    public SafeEntity getSafeEntity() {
        return safeEntity;
    }

    public void setSafeEntity(SafeEntity safeEntity) {
        this.safeEntity = safeEntity;
    }
}
