package com.norravio.fydlox.common.constants;

/**
 * Kind of mailbox. The type label is shown in UI texts and is the prefix of the archive sub-folder
 * "type-firstName-surname", so it must stay stable for existing archives. YAML stores the constant
 * name.
 */
public enum MailboxType {
    /**
     * YAML stores BEA or BEN, archive folders use beA or beN; changing either breaks existing
     * data.
     */
    BEA("beA"),
    BEN("beN");

    private final String type;

    MailboxType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
