/*
 * Lists the parts a message folder name can be built from, each with a preview value, a shorten
 * priority and a character count. Configured parts are strings matching constant names and are
 * resolved through fromString; unknown names are logged and skipped. buildMessageFolderName joins
 * the metadata values of the configured parts with underscores. If the name plus the base folder
 * length exceeds 148, it trims those values in ascending shorten priority, changing the given
 * metadata, and then builds the name again.
 */
package com.norravio.fydlox.common.configuration;

import com.norravio.fydlox.common.dto.MessageFolderNameMetadata;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum MessageFolderName {

    /**
     * Second argument is the shorten priority, third the character count; the priorities 0 to 9
     * are each used exactly once.
     */
    ownName("Mein-Name", 0, 20),
    externalName("Externer-Name", 1, 20),
    subject("Nachrichtenbetreff", 2, 30),
    ownRef("Eig-Aktenzeichen", 9, 20),
    externalRef("Ext-Aktenzeichen", 7, 20),
    number("Verfahrensnummer", 8, 20),
    /**
     * Date and time parts use a supplier so their preview shows the clock at the moment a preview
     * is built.
     */
    deliverTime(() -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm")), 5, 6),
    deliverDate(() -> LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), 6, 11),
    receiveTime(() -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm")), 4, 6),
    receiveDate(() -> LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), 3, 11);

    private final Supplier<String> previewValueSupplier;
    private final int shortenPriority;
    private final int charCount;

    private static final Logger LOGGER = LogManager.getLogger(MessageFolderName.class);

    /**
     * A fixed preview text is wrapped in a supplier so every constant is handled the same way.
     */
    MessageFolderName(String previewValue, int shortenPriority, int charCount) {
        this(() -> previewValue, shortenPriority, charCount);
    }

    MessageFolderName(Supplier<String> previewValueSupplier, int shortenPriority, int charCount) {
        this.previewValueSupplier = previewValueSupplier;
        this.shortenPriority = shortenPriority;
        this.charCount = charCount;
    }

    /**
     * Matching is case-sensitive against constant names, so "ownName" resolves but "Mein-Name"
     * logs a warning and yields null.
     */
    public static MessageFolderName fromString(String messageFolderName) {
        try {
            return MessageFolderName.valueOf(messageFolderName);
        } catch (IllegalArgumentException e) {
            LOGGER.warn(String.format("Configured messageFolderName %s not found in MessageFolderName class", messageFolderName));
            return null;
        }
    }

    /**
     * Linear scan over the constants; returns null for any priority outside 0 to 9.
     */
    public static MessageFolderName fromShortenPriority(int shortenPriority) {
        for (MessageFolderName messageFolderName : MessageFolderName.values()) {
            if (messageFolderName.shortenPriority == shortenPriority) {
                return messageFolderName;
            }
        }
        return null;
    }

    /**
     * For ["ownName", "bogus", "subject"] this gives "Mein-Name_Nachrichtenbetreff"; the unknown
     * entry is only logged.
     */
    public static String buildMessageFolderNamePreview(List<String> configuredFolderNameParts) {
        StringBuilder messageFolderNameBuilder = new StringBuilder();
        for (String element : configuredFolderNameParts) {
            MessageFolderName folderName = fromString(element);
            if (null != folderName) {
                messageFolderNameBuilder.append(folderName.previewValueSupplier.get()).append("_");
            }
        }

        // Remove possibly trailing underScore
        if (!messageFolderNameBuilder.isEmpty()) {
            // Drops the single trailing separator; with no recognised parts the result is an empty
            // string.
            messageFolderNameBuilder.deleteCharAt(messageFolderNameBuilder.length() - 1);
        }
        return String.valueOf(messageFolderNameBuilder);
    }

    public static String buildMessageFolderName(List<String> configuredFolderNameParts, MessageFolderNameMetadata metadata, int baseFolderLength) {
        String unshortenedName = buildMessageFolderNameFromMetadata(configuredFolderNameParts, metadata);
        // Example: a 120-character name with a base folder length of 40 gives 12 characters to
        // remove.
        int lengthToShorten = unshortenedName.length() + baseFolderLength - 148;

        if (lengthToShorten <= 0) {
            return unshortenedName;
        }

        LOGGER.info(String.format("Full folder name %s is too long and will be shortened by %d characters.", unshortenedName, lengthToShorten));
        // Shorten the configured parts in order of their shorten priority until the name fits
        int shortenPriority = 0;
        // The loop stops when enough has been removed or all ten priorities are used, so a name
        // can still be too long afterwards.
        while (lengthToShorten > 0 && shortenPriority < MessageFolderName.values().length) {
            MessageFolderName currentFolderName = MessageFolderName.fromShortenPriority(shortenPriority);
            // Priorities whose part is not configured are passed over.
            if (currentFolderName == null || !configuredFolderNameParts.contains(currentFolderName.name())) {
                shortenPriority++;
                continue;
            }

            String initialMetadataValue = metadata.getMetadataValueByProperty(currentFolderName);
            // For priorities above 7 (number, ownRef) the first 20 characters are kept; lower ones
            // may be cut to empty. Example: a 30-character ownRef with 15 to remove loses
            // min(30-20, 15) = 10, leaving 5 for later priorities; a value under 20 characters
            // loses nothing.
            int shortenBy = Math.min(initialMetadataValue.length() - (shortenPriority > 7 ? Math.min(initialMetadataValue.length(), 20) : 0), lengthToShorten);
            // This changes the caller's metadata object, not a copy.
            metadata.setMetadataValueByProperty(currentFolderName, initialMetadataValue.substring(0, initialMetadataValue.length() - shortenBy));
            lengthToShorten -= shortenBy;
            shortenPriority++;
        }
        // A value cut to empty is skipped with its separator, so the result can end up shorter
        // than needed.
        return buildMessageFolderNameFromMetadata(configuredFolderNameParts, metadata);
    }

    /**
     * Not shortened and independent of the configured parts: deliver date, deliver time and
     * external name joined by hyphens, followed by "vertraulich".
     */
    public static String buildConfidentialMessageFolderName(MessageFolderNameMetadata metadata) {
        return String.join(
            "-",
            metadata.getMetadataValueByProperty(deliverDate),
            metadata.getMetadataValueByProperty(deliverTime),
            metadata.getMetadataValueByProperty(externalName),
            "vertraulich"
        );
    }

    private static String buildMessageFolderNameFromMetadata(List<String> configuredFolderNameParts, MessageFolderNameMetadata metadata) {
        StringBuilder messageFolderNameBuilder = new StringBuilder();
        for (String element : configuredFolderNameParts) {
            MessageFolderName folderName = fromString(element);
            // Null and empty values are skipped, which avoids doubled underscores.
            if (null != folderName && StringUtils.isNotEmpty(metadata.getMetadataValueByProperty(folderName))) {
                messageFolderNameBuilder.append(metadata.getMetadataValueByProperty(folderName)).append("_");
            }
        }

        // Remove possibly trailing underScore
        if (!messageFolderNameBuilder.isEmpty()) {
            messageFolderNameBuilder.deleteCharAt(messageFolderNameBuilder.length() - 1);
        }
        return String.valueOf(messageFolderNameBuilder);
    }

    /**
     * Sums the character counts of the recognised parts, e.g. ownName plus subject gives 20 + 30 =
     * 50; unknown entries add nothing.
     */
    public static int getMessageFolderNamesCharCount(List<String> configuredFolderNameParts) {
        int totalCharCount = 0;
        for (String element : configuredFolderNameParts) {
            MessageFolderName folderName = fromString(element);
            if (null != folderName) {
                totalCharCount += folderName.getCharCount();
            }
        }
        return totalCharCount;
    }

    public int getCharCount() {
        return charCount;
    }

}
