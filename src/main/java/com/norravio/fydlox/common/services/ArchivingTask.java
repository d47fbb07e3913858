/*
 * Starts archiving runs for mailbox configurations, either one after another on the calling thread
 * for a list, or on a new thread for a single mailbox. Every entry point skips a mailbox whose
 * retrieving flag is set. The list path also skips a mailbox whose last retrieval, refreshed from
 * its archive folder, falls inside the configured interval. The shared archive step first makes
 * sure a confidential-message decision exists, asking the user through a blocking dialog if
 * needed. It then trims the archived-today file to today's lines and passes the mailbox to the
 * orchestrator for its mailbox type.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.bea.services.BeaRunOrchestrator;
import com.norravio.fydlox.ben.services.BenRunOrchestrator;
import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.AppConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchivingTask {

    private static final Logger LOGGER = LogManager.getLogger(ArchivingTask.class);
    /**
     * Used only to refresh a mailbox's latest retrieval time from its archive folder before the
     * due check.
     */
    private final ConfigurationService configurationService = new ConfigurationService();
    private final DialogHelper dialogHelper = new DialogHelper();

    public ArchivingTask() {
    }

    /**
     * Runs each due mailbox on the calling thread, so the caller stays blocked until every run has
     * returned; archive catches its own failures, so one mailbox's failed run does not stop the
     * loop.
     */
    public void archiveMessagesForMultipleConfiguration(List<MailboxConfiguration> mailboxConfigurationList) {
        for (MailboxConfiguration mailboxConfiguration : mailboxConfigurationList) {
            if (mailboxConfiguration.getCurrentlyRetrievingMessage().get()) {
                continue;
            }

            // Refreshed first so the due check below uses the time read from the archive folder
            // rather than a stale value.
            this.configurationService.updateLatestRetrievalTimeFromArchiveFolder(mailboxConfiguration);
            LocalDateTime lastSuccessfulRun = mailboxConfiguration.getLatestRetrievalTime();
            // With an interval of 60 minutes and a current time of 10:00, the cutoff is 09:00; a
            // last run at 09:30 is skipped, while one at 08:59, or none at all (null), goes ahead.
            LocalDateTime tooRecentCutoff = LocalDateTime.now().minusMinutes(AppConfig.getInstance().getIntervalMinutes());

            if (lastSuccessfulRun != null && lastSuccessfulRun.isAfter(tooRecentCutoff)) {
                LOGGER.debug("Skipping not yet due run for contract {}", mailboxConfiguration.getContractId());
                continue;
            }

            archive(mailboxConfiguration);
        }
    }

    /**
     * Returns true when an option is already set, or when one is set after the dialog closes; the
     * dialog call blocks this thread until then. The false argument means the do-not-archive
     * choice is offered without a role check.
     */
    private boolean ensureConfidentialMessagesDecision(MailboxConfiguration mailboxConfiguration) {
        if (mailboxConfiguration.getConfidentialMessageArchivingOption() != null) {
            return true;
        }

        LOGGER.info("No confidential-message archiving decision found for contract {}; showing decision screen", mailboxConfiguration.getContractId());
        this.dialogHelper.showConfidentialMessagesDialog(mailboxConfiguration, false);

        // Checked again because the dialog can be closed without a choice, which leaves the option
        // null.
        if (mailboxConfiguration.getConfidentialMessageArchivingOption() == null) {
            LOGGER.warn("No confidential-message archiving decision was made for contract {}; skipping archive", mailboxConfiguration.getContractId());
            return false;
        }

        return true;
    }

    public void archiveMessageForOneConfiguration(MailboxConfiguration mailboxConfiguration) {
        if (mailboxConfiguration.getCurrentlyRetrievingMessage().get()) {
            return;
        }

        // The thread is not kept, so this overload gives the caller no way to learn when the run
        // ends.
        Thread thread = new Thread(() -> archive(mailboxConfiguration));
        thread.start();
    }

    public void archiveMessageForOneConfiguration(MailboxConfiguration mailboxConfiguration, Runnable onFinish) {
        if (mailboxConfiguration.getCurrentlyRetrievingMessage().get()) {
            return;
        }

        // onFinish is queued on the JavaFX application thread after archive returns, so UI work in
        // it runs on the correct thread even though the run itself happens off it.
        Thread thread = new Thread(() -> {
            archive(mailboxConfiguration);
            if (onFinish != null) {
                Platform.runLater(onFinish);
            }
        });
        thread.start();
    }

    private void archive(MailboxConfiguration mailboxConfiguration) {
        // Done before the try block, so a missing decision ends the run without touching the
        // archived-today file.
        if (!ensureConfidentialMessagesDecision(mailboxConfiguration)) {
            return;
        }

        try {
            // Clean archived_today.fyd before starting the download run
            cleanArchivedTodayFile(mailboxConfiguration);

            switch (mailboxConfiguration.getMailboxType()) {
                case BEA -> new BeaRunOrchestrator().run(mailboxConfiguration);
                case BEN -> new BenRunOrchestrator().run(mailboxConfiguration);
                default -> LOGGER.error("Cannot archive unknown mailboxType: " + mailboxConfiguration.getMailboxType());
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to archive mailbox: ", ex);
        }
    }

    private void cleanArchivedTodayFile(MailboxConfiguration mailboxConfiguration) {
        SaveFolders saveFolders = FydloxUtility.getSaveFolders(mailboxConfiguration);
        String archiveBasePath = saveFolders.getSaveFilePath();
        // A mailbox saved as zip only has no save folder and no such file.
        if (archiveBasePath == null) {
            return;
        }

        // The file sits directly in the mailbox's save folder.
        Path archivedTodayFile = Paths.get(archiveBasePath, ".archived_today.fyd");
        if (!Files.exists(archivedTodayFile)) {
            return;
        }

        LocalDate today = LocalDate.now();

        try (Stream<String> lines = Files.lines(archivedTodayFile)) {
            List<String> filteredLines = lines
                    .filter(line -> {
                        // Limit 3 keeps any commas after the second field inside the third field;
                        // the first field must be an ISO local date-time that LocalDateTime.parse
                        // accepts.
                        String[] parts = line.split(",", 3);
                        // Lines with fewer than three fields are dropped.
                        if (parts.length < 3) return false;
                        try {
                            LocalDate archivedDate = LocalDateTime.parse(parts[0].trim()).toLocalDate();
                            // Only the date part is compared, so an entry from any time today is
                            // kept and one from yesterday is dropped.
                            return archivedDate.isEqual(today);
                        } catch (Exception e) {
                            // Lines with an unparseable timestamp are dropped like malformed
                            // lines.
                            return false;
                        }
                    })
                    .toList();

            // The whole file is rewritten with only the kept lines; TRUNCATE_EXISTING clears the
            // old content, so dropped lines are gone for good.
            Files.write(archivedTodayFile, filteredLines, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);

        } catch (IOException e) {
            // A read or write failure is only logged, and the caller goes on to run the
            // orchestrator anyway.
            LOGGER.error("Failed to clean archive today fyd file: ", e);
        }
    }


}
