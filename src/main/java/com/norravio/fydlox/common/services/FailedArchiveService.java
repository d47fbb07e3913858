/*
 * Keeps a hidden per-mailbox file that lists messages that failed to archive, and reads it back
 * for display. appendFailedMessage writes one comma-joined line per message with the direction,
 * timestamp, correspondent and message id, escaping commas in the last two. readFailedMessages
 * splits each line again, unescapes every field and keeps only entries from the current year.
 * formatDate turns a stored timestamp into a day.month.year string.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.dto.MessageResult;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.utilities.CsvHelper;
import com.norravio.fydlox.common.utilities.FileAttributeUtil;
import com.norravio.fydlox.common.utilities.FydloxUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FailedArchiveService {

    private static final Logger LOGGER = LogManager.getLogger(FailedArchiveService.class);
    /**
     * Stored timestamps use year, month and day joined by dots, a space, then hours, minutes and
     * seconds joined by dots; both appendFailedMessage and readFailedMessages rely on this
     * pattern.
     */
    private static final DateTimeFormatter INPUT_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH.mm.ss");
    private static final DateTimeFormatter OUTPUT_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public File getFailedArchiveFile(MailboxConfiguration mailboxConfiguration) {
        SaveFolders saveFolders = FydloxUtility.getSaveFolders(mailboxConfiguration);
        // The file goes in the save folder, or in the zip save path when the mailbox has no save
        // folder.
        String archivePath = saveFolders.getSaveFilePath() != null ? saveFolders.getSaveFilePath() : saveFolders.getSaveZipFilePath();
        return new File(archivePath, ".archive_failed.fyd");
    }

    public void appendFailedMessage(MailboxConfiguration mailbox, MessageDirection direction, MessageResult result) throws IOException {
        // The message id is required, while sender and timestamp may be missing.
        if (mailbox == null || direction == null || result == null || result.getMessageId() == null) {
            throw new IllegalArgumentException("Mailbox, direction, result, and message id are required");
        }

        File failedArchiveFile = getFailedArchiveFile(mailbox);
        // A message without its own timestamp is recorded with the time of the failure.
        LocalDateTime timestamp = result.getMessageTimestamp() == null ? LocalDateTime.now() : result.getMessageTimestamp();
        // Commas are escaped so that splitting on commas in readFailedMessages gives back exactly
        // four columns.
        String correspondent = CsvHelper.escapeCommas(result.getSender());
        String messageId = CsvHelper.escapeCommas(result.getMessageId());
        String line = String.join(",", direction.name(), INPUT_FORMATTER.format(timestamp), correspondent, messageId)
                + System.lineSeparator();

        // Creates the folder if it is missing, and does nothing if it already exists.
        Files.createDirectories(failedArchiveFile.toPath().getParent());
        // CREATE with APPEND starts the file on the first failure and adds to it afterwards; it is
        // marked hidden after each write.
        Files.writeString(failedArchiveFile.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        FileAttributeUtil.setHiddenIfSupported(failedArchiveFile.toPath(), true);
    }

    public List<String[]> readFailedMessages(File file) {
        List<String[]> rows = new ArrayList<>();
        // The first of January of the current year, the earliest date kept.
        LocalDate thresholdDate = LocalDate.of(LocalDate.now().getYear(), 1, 1);

        // Read as UTF-8, the same charset Files.writeString uses by default when
        // appendFailedMessage writes the file.
        try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }

                // A limit of -1 keeps trailing empty fields, so a line whose message id is empty
                // still has its last column.
                String[] columns = line.split(",", -1);

                for (int i = 0; i < columns.length; i++) {
                    columns[i] = CsvHelper.unescapeCommas(columns[i]);
                }

                // Column 1 holds the timestamp, so a line with fewer than two columns is skipped.
                if (columns.length < 2) {
                    continue;
                }

                LocalDateTime dateTime = LocalDateTime.parse(columns[1], INPUT_FORMATTER);
                LocalDate localDate = dateTime.toLocalDate();

                // Keep only entries from the current year, including January 1st
                if (!localDate.isBefore(thresholdDate)) {
                    rows.add(columns);
                }
            }
        } catch (IOException e) {
            // On a read error, the rows collected before it are still returned.
            LOGGER.error("Error reading archive_failed.fyd", e);
        }
        return rows;
    }

    public String formatDate(String csvDate) {
        try {
            LocalDateTime dateTime = LocalDateTime.parse(csvDate, INPUT_FORMATTER);
            return dateTime.format(OUTPUT_FORMATTER);
        } catch (Exception e) {
            // Text that does not match the stored pattern is returned unchanged rather than
            // causing an error.
            return csvDate;
        }
    }
}
