/*
 * Plain holder for values parsed from a token: a user UUID, an array of group ids and a notary
 * flag, with no JSON annotations.
 */
package com.norravio.fydlox.ben.authentication.dto;

public class TokenParsingResult {
    private String userUUID;
    private String[] groupIds;
    private boolean isNotary;

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public String[] getGroupIds() {
        return groupIds;
    }

    /**
     * Stores the caller's array itself, and the getter returns that same array, so later changes
     * to it show through the getter.
     */
    public void setGroupIds(String[] groupIds) {
        this.groupIds = groupIds;
    }

    public boolean isNotary() {
        return isNotary;
    }

    public void setNotary(boolean notary) {
        isNotary = notary;
    }
}
