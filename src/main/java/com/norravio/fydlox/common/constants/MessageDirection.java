package com.norravio.fydlox.common.constants;

/**
 * Direction of a message. The lower-case constant names are written to the retry files and read
 * back with valueOf, so they must not change.
 */
public enum MessageDirection {
    /**
     * The German folder names are part of archive paths; changing them splits old and new
     * archives.
     */
    inbound("eingehend"),
    outbound("ausgehend");

    private final String folderName;

    MessageDirection(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Name of the archive sub-folder for this direction.
     */
    public String getFolderName() {
        return folderName;
    }
}
