/*
 * Keeps archive bookkeeping as hidden files inside an archive folder: a last-retrieval timestamp
 * and two message lists, one named for ongoing sends and one for failed archiving. Each list is a
 * text file with one MessageToArchiveLater per line, written with toString and read back with
 * fromString, so entries are matched by exact text. Loading and removing both go through
 * loadMessageList, which first appends nothing to create the file and then opens a Scanner that
 * the caller closes. For a blank folder path the timestamp methods log and return, while the list
 * writers throw.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.ben.message.dto.MessageToArchiveLater;
import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.utilities.FileAttributeUtil;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageRetryService {
    protected static final Logger LOGGER = LogManager.getLogger(ConfigurationService.class);

    /**
     * All three names start with a dot, and the files are also marked hidden after each write
     * where the platform supports it.
     */
    private static final String FYDLOX_ONGOING_SENT_MESSAGE_LIST = ".sent_ongoing.fyd";
    private static final String FYDLOX_ARCHIVE_FAILED_MESSAGE_LIST = ".archive_failed.fyd";
    private static final String FYDLOX_ARCHIVE_LAST_TIMESTAMP = ".last_archived.fyd";

    /**
     * Writes seven fractional-second digits and a literal Z with no zone conversion of the
     * LocalDateTime; parsing needs exactly this shape, so a file in any other layout reads back as
     * null.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");

    /**
     * Returns null when the path is blank, the file is missing or is a directory, or its content
     * cannot be read or parsed; only an existing but non-writable folder throws.
     */
    public LocalDateTime getLatestRetrievalTime(String archiveFolderPath) {
        if (StringUtils.isBlank(archiveFolderPath)) {
            LOGGER.warn("Cannot get latest retrieval time when archive folder path =" + archiveFolderPath + ".");
            return null;
        }

        // Access rights check
        Path path = Path.of(archiveFolderPath);
        // A folder that does not exist skips this check; for one that exists but is not writable,
        // the dialog is queued on the JavaFX thread and the RuntimeException reaches the caller at
        // once, without waiting for the dialog.
        if (Files.exists(path) && !Files.isWritable(path)) {
            Platform.runLater(() -> {
                ErrorDialogs errorDialogs = new ErrorDialogs();
                errorDialogs.showErrorDialogDialog("permission.error.title", "archive.folder.write.disallowed");
            });

            throw new RuntimeException("Access denied");
        }

        String lastArchivedPathString = archiveFolderPath + File.separator + FYDLOX_ARCHIVE_LAST_TIMESTAMP;
        File lastArchived = new File(lastArchivedPathString);
        if (!lastArchived.exists()) {
            LOGGER.info("Last archived file does not exist in archive path " + archiveFolderPath);
            return null;
        }
        else if (lastArchived.isDirectory()) {
            LOGGER.error("Deleting last archived file, since it is a folder in archive path " + archiveFolderPath);
            try {
                FileUtils.deleteDirectory(lastArchived);
            }
            catch(Exception ex) {
                LOGGER.error("Failed to delete last archived folder.", ex);
            }

            return null;
        }
        try {
            // The whole file content is parsed as the timestamp, so a trailing newline or any
            // extra text makes the parse fail and yields null.
            String date = FileUtils.readFileToString(lastArchived, "utf-8");
            return LocalDateTime.parse(date, formatter);
        }
        catch(Exception ex) {
            LOGGER.error("Failed to read or parse last archived time.", ex);
            return null;
        }
    }

    /**
     * A blank path or a null timestamp only logs and returns; failures while writing are logged
     * rather than thrown.
     */
    public void saveLatestRetrievalTime(String archiveFolderPath, LocalDateTime timestamp) {
        if (StringUtils.isBlank(archiveFolderPath)) {
            LOGGER.warn("Cannot save latest retrieval time when archive folder path =" + archiveFolderPath + ".");
            return;
        }
        if (timestamp == null) {
            LOGGER.warn("Cannot save null latest retrieval time.");
            return;
        }
        String lastArchivedPathString = archiveFolderPath + File.separator + FYDLOX_ARCHIVE_LAST_TIMESTAMP;
        Path lastArchivedPath = Paths.get(lastArchivedPathString);

        File lastArchived = new File(lastArchivedPathString);
        try {
            // An existing file is made visible before it is overwritten; if that fails, the write
            // below is still attempted.
            if (lastArchived.exists()) {
                FileAttributeUtil.setHiddenIfSupported(lastArchivedPath, false);
            }
        }
        catch(Exception ex) {
            LOGGER.error("Failed to set last archived file to not hidden, attempting to write anyway.", ex);
        }

        try {
            String timestampString = formatter.format(timestamp);
            // append=false replaces the previous content, so the file holds only the value just
            // written.
            FileUtils.writeStringToFile(lastArchived, timestampString, "utf-8", false);
        }
        catch(Exception ex) {
            LOGGER.error("Failed to save last archived time.", ex);
            // Returning here skips the re-hide, so a file made visible above stays visible after a
            // failed write.
            return;
        }

        try {
            FileAttributeUtil.setHiddenIfSupported(lastArchivedPath, true);
        }
        catch(Exception ex) {
            LOGGER.error("Failed to hide last archived time file.", ex);
        }
    }

    /**
     * A newly created, empty file gives an empty list; IOExceptions from creating or opening the
     * file propagate.
     */
    public List<MessageToArchiveLater> loadOngoingMessageList(String archiveFolderPath) throws IOException {
        Scanner messageScanner = loadMessageList(archiveFolderPath, FYDLOX_ONGOING_SENT_MESSAGE_LIST);
        return extractMessagesFromScanner(messageScanner);
    }

    public List<MessageToArchiveLater> loadFailedMessageList(String archiveFolderPath) throws IOException {
        Scanner messageScanner = loadMessageList(archiveFolderPath, FYDLOX_ARCHIVE_FAILED_MESSAGE_LIST);

        if (messageScanner == null) {
            return null;
        }

        return extractMessagesFromScanner(messageScanner);
    }

    /**
     * A null or empty list returns before any file access. Lines are added at the end without
     * checking for duplicates, so appending a message already listed adds a second identical line.
     */
    public void appendToOngoingMessageList(String archiveFolderPath, List<MessageToArchiveLater> messages) throws IOException{
        if (messages == null || messages.size() == 0) {
            return;
        }

        List<String> stringsToAppend = convertMessagesToStrings(messages);
        appendLinesToMessageList(archiveFolderPath, FYDLOX_ONGOING_SENT_MESSAGE_LIST, stringsToAppend);
    }

    public void appendToFailedMessageList(String archiveFolderPath, List<MessageToArchiveLater> messages) throws IOException{
        if (messages == null || messages.size() == 0) {
            return;
        }

        List<String> stringsToAppend = convertMessagesToStrings(messages);
        appendLinesToMessageList(archiveFolderPath, FYDLOX_ARCHIVE_FAILED_MESSAGE_LIST, stringsToAppend);
    }

    /**
     * Removal compares the toString form of each message with whole lines in the file.
     */
    public void removeFromOngoingMessageList(String archiveFolderPath, List<MessageToArchiveLater> messages) throws IOException{
        if (messages == null || messages.size() == 0) {
            return;
        }

        List<String> stringsToRemove = convertMessagesToStrings(messages);
        removeLinesFromMessageList(archiveFolderPath, FYDLOX_ONGOING_SENT_MESSAGE_LIST, stringsToRemove);
    }

    public void removeFromFailedMessageList(String archiveFolderPath, List<MessageToArchiveLater> messages) throws IOException{
        if (messages == null || messages.size() == 0) {
            return;
        }

        List<String> stringsToRemove = convertMessagesToStrings(messages);
        removeLinesFromMessageList(archiveFolderPath, FYDLOX_ARCHIVE_FAILED_MESSAGE_LIST, stringsToRemove);
    }

    /**
     * toList returns an unmodifiable list; the writers only read it.
     */
    private List<String> convertMessagesToStrings(List<MessageToArchiveLater> messages) {
        return messages.stream()
                .map(MessageToArchiveLater::toString)
                .toList();
    }

    /**
     * try-with-resources closes the Scanner even when fromString throws on a bad line; that
     * exception then propagates, and no partial list is returned.
     */
    private List<MessageToArchiveLater> extractMessagesFromScanner(Scanner scanner) {
        List<MessageToArchiveLater> result = new ArrayList<>();
        try (scanner) {
            while (scanner.hasNextLine()) {
                String currentLine = scanner.nextLine();
                result.add(MessageToArchiveLater.fromString(currentLine));
            }
        }
        return result;
    }

    private void appendLinesToMessageList(
            String archiveFolderPath,
            String fileName,
            List<String> lines
    ) throws IOException {
        // A null list returns before the path check, but an empty list still reaches it and still
        // creates and hides the file, which loadMessageList relies on.
        if (lines == null) {
            return;
        }
        if (StringUtils.isBlank(archiveFolderPath)) {
            LOGGER.error("Cannot save message ids when archive folder path =" + archiveFolderPath + ".");
            throw new RuntimeException("Missing required save path");
        }

        String messageListPathString = archiveFolderPath + File.separator + fileName;
        Path messageListPath = Paths.get(messageListPathString);
        // CREATE with APPEND writes each line plus a line separator at the end of the file,
        // creating it when missing; Files.write encodes the lines as UTF-8.
        Files.write(messageListPath, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        // Re-applied after every write, including the empty append that only creates the file.
        FileAttributeUtil.setHiddenIfSupported(messageListPath, true);
    }

    private void removeLinesFromMessageList(
            String archiveFolderPath,
            String fileName,
            List<String> linesToRemove
    ) throws IOException {
        if (linesToRemove == null || linesToRemove.size() == 0) {
            return;
        }
        if (StringUtils.isBlank(archiveFolderPath)) {
            LOGGER.error("Cannot remove message ids when archive folder path =" + archiveFolderPath + ".");
            throw new RuntimeException("Missing required save path");
        }

        String messageListPathString = archiveFolderPath + File.separator + fileName;
        Path messageListPath = Paths.get(messageListPathString);

        // Opening through loadMessageList also creates the file when it is absent, so removing
        // from a missing list leaves an empty file behind.
        Scanner existingLineScanner = loadMessageList(archiveFolderPath, fileName);

        if (existingLineScanner == null) {
            LOGGER.error("Unable to remove messages from recheck list.");
            return;
        }

        List<String> linesInFile = new ArrayList<>();

        try (existingLineScanner) {
            while(existingLineScanner.hasNextLine()) {
                linesInFile.add(existingLineScanner.nextLine());
            }
        }

        // removeAll drops every occurrence of each matching line: lines A, B, A with A removed
        // leave only B.
        linesInFile.removeAll(linesToRemove);

        // TRUNCATE_EXISTING replaces the whole file with the remaining lines; if nothing remains,
        // the file is left empty.
        Files.write(messageListPath, linesInFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        FileAttributeUtil.setHiddenIfSupported(messageListPath, true);
    }

    private Scanner loadMessageList(String archiveFolderPath, String fileName) throws IOException {
        // Appending no lines creates the file if it does not exist yet
        appendLinesToMessageList(archiveFolderPath, fileName, List.of());

        // The Scanner keeps the file open until the caller closes it; both readers in this class
        // close it with try-with-resources.
        return new Scanner(new File(archiveFolderPath + File.separator + fileName));
    }

}
