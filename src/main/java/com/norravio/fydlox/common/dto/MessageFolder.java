package com.norravio.fydlox.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the folder-name editor: key is the localised display text, label the
 * MessageFolderName constant name and value the preview text.
 */
@Getter
@AllArgsConstructor
public class MessageFolder {
    /**
     * Fixed at construction; only selected can change afterwards.
     */
    private final String key;
    private final String label;
    private final String value;
    @Setter
    private boolean selected;
}
