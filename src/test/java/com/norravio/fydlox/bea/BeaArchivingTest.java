/*
 * Runs ArchivingTask against the mailbox that BeaStandIns serves, then checks the archive folders,
 * zip files and per-message exports.log files that each run leaves. The first test makes one
 * timer-style run over all four messages. It then makes an "archive now" run that finds nothing
 * new, and a third run after a message is added while the archived-today list holds a line that
 * cannot be read. The second test puts a plain file where the inbound zip year folder should be.
 * The helpers names, folder and files read the date-prefixed entries under the single year folder
 * of a direction.
 */
package com.norravio.fydlox.bea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.testsupport.Fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** An archiving run of a beA mailbox against the stand-ins, then the runs after it. */
class BeaArchivingTest {

    @Test
    void archivesEveryNewMessageOnceAndMarksItExported() throws Exception {
        try (BeaStandIns standIns = BeaStandIns.start()) {
            MailboxConfiguration mailbox = standIns.mailbox(ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED);
            // The per-mailbox folder is read under the archive and zip roots of standIns.dir; its
            // name is the one the test expects the task to derive for this mailbox.
            Path archive = standIns.dir.resolve("archive/beA-Anna-Meier");
            Path zips = standIns.dir.resolve("zip/beA-Anna-Meier");

            // 1003 was received a day before its sender's certificate (made at the stand-in's start) was valid
            Path vollmacht = standIns.message(1003).resolve("message.properties");
            // (?m) makes ^ and $ match at each line, so only the sent= line is rewritten; -PT25H
            // is an ISO-8601 duration of minus 25 hours, one hour more than a full day.
            Files.writeString(vollmacht, Files.readString(vollmacht).replaceAll("(?m)^sent=.*$", "sent=-PT25H"));

            // the timer's run: all four messages of the window, as folder and as zip
            new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox));
            // Under ARCHIVE_UNENCRYPTED the confidential message is still archived, only with the
            // "-vertraulich" suffix; each folder name is the sender, an underscore and the
            // subject.
            Set<String> inbound = names(archive.resolve("eingehend"));
            assertEquals(Set.of("Landgericht Berlin_Ladung zum Termin am 14.07.", "Dr. Jonas Schulz_Vollmacht Koch",
                    "Dr. Jonas Schulz_Vergleichsvorschlag (vertraulich)-vertraulich"), inbound);
            assertEquals(Set.of("Landgericht Berlin_Klageerwiderung"), names(archive.resolve("ausgehend")));
            Path summons = folder(archive.resolve("eingehend"), "Ladung");
            // Comparing sets means the folder holds exactly these 11 files and nothing more; the
            // files named after the message id 1001 are produced per message.
            assertEquals(Set.of("Ladung.txt", "Verfuegung.txt", "xjustiz_nachricht.xml", "xjustiz_nachricht.html", "vhn.xml", "vhn.xml.p7s",
                    "1001_BusinessCard.html", "1001_export.html", "1001.xml", "1001_VerificationReport.pdf",
                    "technisches_pruefprotokoll_vhn.xml.xml"), files(summons));
            assertTrue(Files.readString(summons.resolve("Ladung.txt")).contains("Ladung zum Termin"));
            assertTrue(Files.readString(summons.resolve("1001_export.html")).contains("12 O 345/25"));
            assertTrue(Files.readString(summons.resolve("xjustiz_nachricht.html")).contains("verfahrensnummer"));
            assertTrue(Files.readString(summons.resolve("1001_BusinessCard.html")).contains("Landgericht Berlin"));
            assertTrue(Files.readString(summons.resolve("technisches_pruefprotokoll_vhn.xml.xml")).contains("TOTAL_PASSED"));
            String osciXml = Files.readString(summons.resolve("1001.xml"));
            assertTrue(osciXml.contains("<betreff>Ladung zum Termin am 14.07.</betreff>"));
            // the inspection report claims no check that was not made
            assertTrue(osciXml.contains("<osci:MathResult>indeterminate</osci:MathResult>"));
            // The valid offline result of 1001 contrasts with 1003 below, whose sent time was
            // pushed before its sender's certificate became valid.
            assertTrue(osciXml.contains("<osci:OfflineResult>valid</osci:OfflineResult>"));
            assertTrue(Files.readString(folder(archive.resolve("eingehend"), "Vollmacht").resolve("1003.xml"))
                    .contains("<osci:OfflineResult>invalid</osci:OfflineResult>"));
            // Entry names may carry a folder prefix inside the zip, hence endsWith rather than
            // equals.
            try (ZipFile zip = new ZipFile(folder(zips.resolve("eingehend"), "Ladung").toFile())) {
                assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("Verfuegung.txt")));
            }
            // Four zips in total: the three inbound messages plus the one outbound, so the
            // confidential message is zipped too.
            assertEquals(4, names(zips.resolve("eingehend")).size() + names(zips.resolve("ausgehend")).size());
            // Exactly one line per message means each was marked exported once, and only after its
            // archive was written.
            for (long id : new long[] {1001, 1002, 1003, 2001}) {
                assertEquals(1, Files.readAllLines(standIns.message(id).resolve("exports.log")).size());
            }
            LocalDateTime firstRun = mailbox.getLatestRetrievalTime();
            assertNotNull(firstRun);

            // "archive now": nothing new
            archiveNow(mailbox);
            assertEquals(inbound, names(archive.resolve("eingehend")));
            assertEquals(1, Files.readAllLines(standIns.message(1001).resolve("exports.log")).size());
            assertTrue(mailbox.getLatestRetrievalTime().isAfter(firstRun));

            // a new message: only it is archived, though a line of the archived-today list is unreadable
            Files.writeString(archive.resolve(".archived_today.fyd"), "kaputt,x,y" + System.lineSeparator(), StandardOpenOption.APPEND);
            standIns.addMessage(1004, "Nachtrag");
            archiveNow(mailbox);
            // Four folders: the three earlier ones plus 1004, none of them duplicated.
            assertEquals(4, names(archive.resolve("eingehend")).size());
            assertTrue(names(archive.resolve("eingehend")).contains("Dr. Jonas Schulz_Nachtrag"));
            assertEquals(1, Files.readAllLines(standIns.message(1001).resolve("exports.log")).size());
            assertEquals(1, Files.readAllLines(standIns.message(1004).resolve("exports.log")).size());
        }
    }

    /**
     * With the inbound zip year path blocked by a file, the inbound zip cannot be created, while
     * the unzipped archive and the outbound zip can.
     */
    @Test
    void aZipThatCannotBeWrittenLeavesTheMessageUnexported() throws Exception {
        try (BeaStandIns standIns = BeaStandIns.start()) {
            MailboxConfiguration mailbox = standIns.mailbox(ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE);
            // createDirectories builds the path only up to the direction folder; resolving the
            // current year names the folder the task writes into, which is then occupied by a
            // file.
            Path zipYear = Files.createDirectories(standIns.dir.resolve("zip/beA-Anna-Meier/eingehend")).resolve(Year.now().toString());
            Files.writeString(zipYear, "a file where the year folder belongs");

            new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox));
            assertTrue(names(standIns.dir.resolve("archive/beA-Anna-Meier/eingehend")).contains("Landgericht Berlin_Ladung zum Termin am 14.07."));
            assertFalse(Files.exists(standIns.message(1001).resolve("exports.log")), "not marked exported without its zip");
            assertTrue(Files.exists(standIns.message(2001).resolve("exports.log")), "the outbound message has its zip");
        }
    }

    /**
     * Fx.start precedes the call, which reports completion through its callback; the latch turns
     * that callback into a wait of at most 60 seconds, and assertTrue fails the test if it never
     * comes.
     */
    private static void archiveNow(MailboxConfiguration mailbox) throws InterruptedException {
        Fx.start();
        CountDownLatch done = new CountDownLatch(1);
        new ArchivingTask().archiveMessageForOneConfiguration(mailbox, done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** The names of the archived messages of a direction without their date prefix and without ".zip". */
    private static Set<String> names(Path direction) throws Exception {
        // The first entry of the direction is taken as its year folder, so this relies on there
        // being exactly one; the regexes strip a leading four-two-two digit date with its
        // underscore and a trailing .zip, so zipped and unzipped names compare as the same set.
        try (Stream<Path> entries = Files.list(Files.list(direction).findFirst().orElseThrow())) {
            return entries.map(p -> p.getFileName().toString().replaceFirst("^\\d{4}-\\d{2}-\\d{2}_", "").replaceFirst("\\.zip$", ""))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Returns the first entry of the year folder whose name contains the part, and throws if none
     * matches.
     */
    private static Path folder(Path direction, String part) throws Exception {
        try (Stream<Path> years = Files.list(direction); Stream<Path> entries = Files.list(years.findFirst().orElseThrow())) {
            return entries.filter(p -> p.getFileName().toString().contains(part)).findFirst().orElseThrow();
        }
    }

    /**
     * Lists only the direct children by bare name, not the files in subfolders.
     */
    private static Set<String> files(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }
}
