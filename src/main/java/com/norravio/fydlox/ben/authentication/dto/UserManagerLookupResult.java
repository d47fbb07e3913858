/*
 * Outcome of the safe-id check: a match flag and, only on a match, the user UUID and the matched
 * group's id.
 */
package com.norravio.fydlox.ben.authentication.dto;

public class UserManagerLookupResult {

    private boolean isSafeIdMatch;

    private String userUuid;

    private String organizationId;

    /**
     * Leaves userUuid and organizationId null. validateCurrentUserMatchesSafeId uses this form for
     * every non-matching outcome and the three-argument form only on a match.
     */
    public UserManagerLookupResult(boolean isSafeIdMatch) {
        this.isSafeIdMatch = isSafeIdMatch;
    }

    public UserManagerLookupResult(boolean isSafeIdMatch, String userUuid, String organizationId) {
        this.isSafeIdMatch = isSafeIdMatch;
        this.userUuid = userUuid;
        this.organizationId = organizationId;
    }

    public boolean isSafeIdMatch() {
        return isSafeIdMatch;
    }

    public void setSafeIdMatch(boolean safeIdMatch) {
        isSafeIdMatch = safeIdMatch;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }
}
