/*
 * Checks what ArchivingTask does with the confidential message 1002 under each of the three
 * ConfidentialMessageArchivingOption values. One BeaStandIns instance serves all tests. Each test
 * gives the mailbox its own archive and zip roots under a distinct folder name, so one test's
 * output is never counted by another. The encrypted case routes 7z through a recording script to
 * check the command line, and lists the resulting archive with the right and a wrong password.
 */
package com.norravio.fydlox.bea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.SecureStorageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The confidential message 1002 under each archiving option; the other messages are archived as usual. */
class BeaConfidentialMessagesTest {

    /**
     * Started once in start and closed once in stop; tests share it and keep apart only through
     * their output folders.
     */
    private static BeaStandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        standIns = BeaStandIns.start();
    }

    @AfterAll
    static void stop() {
        standIns.close();
    }

    @Test
    void unencryptedGetsTheSuffix() throws Exception {
        // Exactly one inbound entry has the suffix, and it is a plain folder holding the message's
        // document.
        Path inbound = run(ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED, "plain").resolve("eingehend");
        assertEquals(1, entries(inbound, "-vertraulich").size());
        assertTrue(Files.exists(entries(inbound, "-vertraulich").get(0).resolve("Vergleich.txt")));
    }

    @Test
    void encryptedGoesIntoA7zWithTheConfidentialPassword() throws Exception {
        MailboxConfiguration mailbox = mailbox(ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED, "encrypted");
        // The password is stored for this mailbox before the run, so the task can find it when it
        // builds the 7z.
        new ConfidentialPasswordService(SecureStorageService.create()).saveConfidentialPassword(mailbox, "Geheim-123", "token");
        // 7z through a script that records its command line, which other local users can read
        String sevenZip = System.getProperty("fydlox.7z.executable");
        Path commandLines = standIns.dir.resolve("7z-command-lines.txt");
        // The script appends its arguments to commandLines and then execs the real 7z with the
        // same arguments; the paths are single-quoted so spaces in the temp folder stay intact.
        Path recording = Files.writeString(standIns.dir.resolve("7z-recording"),
                "#!/bin/sh\necho \"$@\" >> '" + commandLines + "'\nexec '" + sevenZip + "' \"$@\"\n");
        recording.toFile().setExecutable(true);
        // The property is swapped only for this run and restored in finally, so the sevenZip
        // helper below, which reads it at call time, uses the real binary.
        System.setProperty("fydlox.7z.executable", recording.toString());
        try {
            new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox));
        } finally {
            System.setProperty("fydlox.7z.executable", sevenZip);
        }
        // The password must not appear in any recorded argument list.
        assertFalse(Files.readString(commandLines).contains("Geheim-123"));
        Path inbound = standIns.dir.resolve("encrypted/zip/beA-Anna-Meier/eingehend");
        List<Path> archives = entries(inbound, ".7z");
        assertEquals(1, archives.size());
        // Three inbound archives in all: the one 7z for the confidential message and two ordinary
        // zips.
        assertEquals(3, entries(inbound, ".zip").size() + archives.size());
        assertTrue(sevenZip("-pGeheim-123", archives.get(0)).contains("Vergleich.txt"));
        assertFalse(sevenZip("-pfalsch", archives.get(0)).contains("Vergleich.txt"));
    }

    @Test
    void notArchivedIsRecordedAsFailed() throws Exception {
        Path base = run(ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE, "skipped");
        // An empty text matches every entry, so this counts all inbound archives: two, without the
        // confidential one.
        assertEquals(2, entries(base.resolve("eingehend"), "").size());
        assertTrue(entries(base.resolve("eingehend"), "Vergleich").isEmpty());
        List<String> failed = Files.readAllLines(base.resolve(".archive_failed.fyd"));
        assertEquals(1, failed.size());
        // The one failed line starts with the direction and ends with the sender and the id 1002;
        // the field between them is not checked.
        assertTrue(failed.get(0).startsWith("inbound,") && failed.get(0).endsWith(",Dr. Jonas Schulz,1002"), failed.get(0));
    }

    private static MailboxConfiguration mailbox(ConfidentialMessageArchivingOption option, String folder) {
        MailboxConfiguration mailbox = standIns.mailbox(option);
        // Both roots sit under the test's own folder, so the three options never write into the
        // same place.
        mailbox.setSaveFilePath(standIns.dir.resolve(folder + "/archive").toString());
        mailbox.setSaveZipFilePath(standIns.dir.resolve(folder + "/zip").toString());
        return mailbox;
    }

    /** Archives all messages under the option; the mailbox's unzipped archive folder. */
    private static Path run(ConfidentialMessageArchivingOption option, String folder) {
        new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox(option, folder)));
        return standIns.dir.resolve(folder + "/archive/beA-Anna-Meier");
    }

    /** The archived messages (of the single year folder) whose name contains the text. */
    private static List<Path> entries(Path direction, String text) throws Exception {
        try (Stream<Path> years = Files.list(direction); Stream<Path> entries = Files.list(years.findFirst().orElseThrow())) {
            return entries.filter(p -> p.getFileName().toString().contains(text)).toList();
        }
    }

    /** The listing of the 7z archive (headers are encrypted: a wrong password lists nothing). */
    private static String sevenZip(String password, Path archive) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("fydlox.7z.executable"), "l", password, archive.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; the error
        // stream is merged into it by the builder.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
