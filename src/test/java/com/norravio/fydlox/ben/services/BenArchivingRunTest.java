/*
 * Runs archiving for a beN mailbox against contract, XTA and REST servers started from settings,
 * using a copy of stubs/data/ben in a temp folder. The copy gains a message ben-0005 whose key
 * does not fit. The first test makes a full run, then edits two messages' message.json and runs
 * again to see ongoing and failed messages picked up. Other tests cover a password-protected 7z,
 * the login and PIN dialogs with wrong entries, a retrieval that returns no window, and
 * MessageParser on hand-written MIME files. The temp folder, servers and notary data are shared by
 * all tests; each test writes under its own folder name.
 */
package com.norravio.fydlox.ben.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.ben.BenMailbox;
import com.norravio.fydlox.ben.message.MessageParser;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.testsupport.Fx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;
import standin.ben.BenRestServer;
import standin.ben.XtaServer;
import standin.contract.ContractServer;

/**
 * Archiving runs of a beN mailbox (ArchivingTask, BenRunOrchestrator, BenMailbox) against the XTA,
 * UM/IdP/VAS and contract stand-ins, with the messages of stubs/data/ben and one whose key does
 * not fit the notary's certificate.
 */
class BenArchivingRunTest {

    /**
     * Bounds the waits for dialogs and nodes; the latch waits for whole runs use 120 seconds
     * instead.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    /**
     * Static, so one folder serves the whole class; each test resolves its own subfolder for
     * output.
     */
    @TempDir
    static Path tmp;
    private static Path data;
    private static JSONObject notary;
    private static List<AutoCloseable> servers;

    @BeforeAll
    static void startStandIns() throws Exception {
        data = tmp.resolve("data");
        // not preserving the dates: a message enters the mailbox relative to its folder's time
        FileUtils.copyDirectory(new File("stubs/data/ben"), data.resolve("ben").toFile(), false);
        FileUtils.copyDirectory(new File("stubs/data/contract"), data.resolve("contract").toFile(), false);
        // ben-0005 reuses the XJustiz file of ben-0003; its message.json places it ten minutes
        // back, marks it inbound and sets wrongKey true, which the first test later switches off.
        Path wrongKey = Files.createDirectories(data.resolve("ben/messages/ben-0005"));
        Files.copy(data.resolve("ben/messages/ben-0003/xjustiz_nachricht.xml"), wrongKey.resolve("xjustiz_nachricht.xml"));
        Files.writeString(wrongKey.resolve("message.json"), "{\"direction\": \"inbound\", \"minutesAgo\": 10, \"wrongKey\": true,"
                + " \"correspondent\": \"DE.Justiz.test\", \"correspondentName\": \"Amtsgericht Test\"}");
        notary = new JSONObject(Files.readString(data.resolve("ben/notary.json")));
        // Starts without any .fydlox folder in the user's home.
        FileUtils.deleteDirectory(new File(System.getProperty("user.home"), ".fydlox"));

        Properties settings = StandIns.settings();
        // Each server's port comes from the URL under the given settings key; the contract marked
        // active is the one that configuration uses.
        ContractServer contract = ContractServer.start(data, StandIns.port(settings, "check.contract.validity.url"), settings);
        contract.markActive("contract-ben-1");
        // Kept as a list so stopStandIns can close every server in order.
        servers = List.of(contract, XtaServer.start(data, StandIns.port(settings, "ben.server.url")),
                BenRestServer.start(data, StandIns.port(settings, "ben.um.url"), settings));
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    @Test
    void archivesTheMessagesAndRetriesOngoingAndFailedOnesOnTheNextRun() throws Exception {
        // A null zip folder means only the unzipped archive is written.
        MailboxConfiguration configuration = configuration("archive", null, ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED);
        new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(configuration));

        Path box = tmp.resolve("archive/beN-Maria-Muster");
        Path inbound = box.resolve("eingehend/" + Year.now());
        Path message = single(inbound, "Grundbuchamt Bremen_Grundbuchsache");
        for (String file : List.of("nachricht.pdf", "transportreport.xml", "processcard.xml", "oscicontentdata.osci",
                "certificates/originator.cer", "certificates/addressee.cer", "attachments/xjustiz_nachricht.xml",
                "attachments/Antrag.pdf.p7s", "additionals/visitenkarte.xml", "additionals/vhn.xml", "additionals/vhn.xml.p7s")) {
            // Each listed file, including those in the certificates, attachments and additionals
            // subfolders, must exist and be non-empty; Files.size throws if one is missing.
            assertTrue(Files.size(message.resolve(file)) > 0, file);
        }
        for (String document : List.of("Antrag.pdf", "Anlage.pdf")) {
            // The archived attachments must be byte-for-byte the documents of the source message
            // ben-0001.
            assertArrayEquals(Files.readAllBytes(data.resolve("ben/messages/ben-0001/" + document)),
                    Files.readAllBytes(message.resolve("attachments/" + document)));
        }
        assertTrue(Files.readString(message.resolve("transportreport.xml")).contains("Eintragungsnachricht"));
        assertTrue(Files.readString(message.resolve("processcard.xml")).contains("ProcessCardBundle"));
        assertTrue(single(inbound, "Nachlasssache").getFileName().toString().endsWith("-vertraulich"));
        assertEquals(1, count(box.resolve("ausgehend/" + Year.now())));
        // After the first run the outbound ben-0004 is listed as ongoing and ben-0005 as failed,
        // so the second run has two pending entries to retry.
        assertTrue(Files.readString(box.resolve(".sent_ongoing.fyd")).contains(",ben-0004"));
        assertTrue(Files.readString(box.resolve(".archive_failed.fyd")).contains(",ben-0005"), "key does not fit");
        LocalDateTime firstRetrieval = configuration.getLatestRetrievalTime();
        assertNotNull(firstRetrieval);

        // next run: the ongoing message is done now and the failed one is encrypted for the notary
        edit("ben-0004", "status", 1);
        edit("ben-0005", "wrongKey", false);
        // Fx.start precedes the single-configuration run, which signals completion only through
        // the callback.
        Fx.start();
        CountDownLatch finished = new CountDownLatch(1);
        new ArchivingTask().archiveMessageForOneConfiguration(configuration, finished::countDown);
        assertTrue(finished.await(120, TimeUnit.SECONDS));

        // Outbound goes from one to two, now that ben-0004 has completed.
        assertEquals(2, count(box.resolve("ausgehend/" + Year.now())));
        // The three inbound entries are the two from the first run plus ben-0005; the earlier ones
        // are not written again.
        assertEquals(3, count(inbound), "the failed message is archived, the others not again");
        assertFalse(Files.readString(box.resolve(".sent_ongoing.fyd")).contains("ben-0004"));
        // Both retried ids are removed from their lists once archived.
        assertFalse(Files.readString(box.resolve(".archive_failed.fyd")).contains("ben-0005"));
        assertTrue(configuration.getLatestRetrievalTime().isAfter(firstRetrieval));
    }

    @Test
    void confidentialMessageGoesIntoAPasswordProtected7z() throws Exception {
        // The unzipped archive goes under plain and the zips under zipped, so the test can check
        // that the confidential message appears only as a 7z.
        MailboxConfiguration configuration = configuration("plain", "zipped", ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED);
        new ConfidentialPasswordService(SecureStorageService.create()).saveConfidentialPassword(configuration, "Geheim-7z", "token");
        new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(configuration));

        Path zipped = tmp.resolve("zipped/beN-Maria-Muster/eingehend/" + Year.now());
        Path archive = single(zipped, "vertraulich");
        assertTrue(archive.toString().endsWith(".7z"));
        // 7z's "t" command tests the archive with the given password; exit code 0 means it opened
        // and verified.
        Process test = new ProcessBuilder(System.getProperty("fydlox.7z.executable"), "t", "-pGeheim-7z", archive.toString()).start();
        assertEquals(0, test.waitFor());
        assertTrue(single(zipped, "Grundbuchsache").toString().endsWith(".zip"));
        // Under ARCHIVE_ENCRYPTED the confidential message has no unzipped folder at all.
        try (Stream<Path> plain = Files.list(tmp.resolve("plain/beN-Maria-Muster/eingehend/" + Year.now()))) {
            assertTrue(plain.noneMatch(p -> p.toString().contains("Nachlasssache")));
        }
    }

    @Test
    void runAsksForLoginAndPinAndRefusesWrongOnes() throws Exception {
        MailboxConfiguration configuration = configuration("dialogs", null, ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE);
        // With password and PIN cleared, the run has to ask for both through dialogs.
        configuration.setPassword(null);
        configuration.setCertificatePin(null);
        ResourceBundle texts = ResourceBundle.getBundle("i18n/FydloxResourceBundle");
        Fx.start();
        CountDownLatch finished = new CountDownLatch(1);
        new ArchivingTask().archiveMessageForOneConfiguration(configuration, finished::countDown);

        // A wrong password must show the login error text of the bundle key ben.login.failed,
        // after which the dialog accepts another try.
        enter("#loginButton", "falsch");
        Fx.waitUntil(() -> Fx.<Text>lookup("#loginErrorText").filter(Node::isVisible)
                .filter(t -> t.getText().equals(texts.getString("ben.login.failed"))).isPresent(), WAIT);
        enter("#loginButton", notary.getString("password"));

        enter("#pinButton", "000000");
        Fx.waitUntil(() -> Fx.<Text>lookup("#errorTitle").filter(t -> t.getText().equals(texts.getString("pin.invalid.title"))).isPresent(), WAIT);
        // Fires the primary button of the scene that holds the error title, closing the error
        // dialog so the PIN dialog can show its own invalid-PIN text.
        Platform.runLater(() -> Fx.stages().stream().map(Stage::getScene).filter(scene -> scene.lookup("#errorTitle") != null)
                .forEach(scene -> ((Button) scene.lookup(".primary-button")).fire()));
        Fx.waitUntil(() -> Fx.lookup("#errorInvalidPin").filter(Node::isVisible).isPresent(), WAIT);
        enter("#pinButton", notary.getString("pin"));

        // The run finishes only after the correct PIN; single then asserts exactly one
        // Grundbuchsache entry was archived.
        assertTrue(finished.await(120, TimeUnit.SECONDS));
        single(tmp.resolve("dialogs/beN-Maria-Muster/eingehend/" + Year.now()), "Grundbuchsache");
        // Under DO_NOT_ARCHIVE the confidential ben-0002 is recorded on the failed list instead of
        // being archived.
        assertTrue(Files.readString(tmp.resolve("dialogs/beN-Maria-Muster/.archive_failed.fyd")).contains(",ben-0002"), "confidential, not archived");
    }

    @Test
    void aRunWithoutGroupIdKeepsItsWindowForLater() {
        MailboxConfiguration configuration = configuration("nogroup", null, ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED);
        // Calls BenMailbox directly, without ArchivingTask, so the result can be read as returned.
        BenMailbox mailbox = new BenMailbox(configuration);
        mailbox.loginWithUsernameAndPassword(configuration.getUsername(), configuration.getPassword());

        MailboxResult result = mailbox.retrieveMessages();
        // No messages are counted, no retrieval time is set, and the old-message flag stays true.
        assertEquals(0, result.getIncomingMessageTotalCount());
        assertNull(result.getRetrievalTime());
        assertTrue(configuration.isOldMessageArchivalDesired());
    }

    @Test
    void partsWithoutContentIdKeepTheirOwnDefaultNames() throws Exception {
        Path fetched = tmp.resolve("unnamed-parts.osci");
        // The first part, with Content-ID <osci@message>, carries the key and the content; the
        // other three are attachments, two of them without a Content-ID.
        Files.writeString(fetched, String.join("\n", "MIME-Version: 1.0", "", "--MIME_boundary_x", "Content-ID: <osci@message>", "",
                "<xenc:EncryptedKey><xenc:CipherValue>S0VZ</xenc:CipherValue></xenc:EncryptedKey><xenc:CipherValue>SU5IQUxU</xenc:CipherValue>",
                "--MIME_boundary_x", "", "QUFBQQ==", "--MIME_boundary_x", "Content-ID: <Antrag.pdf>", "", "QkJCQg==",
                "--MIME_boundary_x", "", "Q0NDQw==", "--MIME_boundary_x--", ""));

        // Parts without a Content-ID are numbered in order among themselves, so the third part
        // becomes Anhang_2, not Anhang_3; the named part keeps its id without angle brackets, and
        // the osci@message part is not an attachment.
        assertEquals(Map.of("Anhang_1", "QUFBQQ==", "Antrag.pdf", "QkJCQg==", "Anhang_2", "Q0NDQw=="),
                MessageParser.parseEncryptedMessage(fetched.toFile()).getEncryptedAttachments());
    }

    @Test
    void aMessageThatCannotBeParsedFailsInsteadOfComingBackPartial() throws Exception {
        Path fetched = tmp.resolve("broken-content-id.osci");
        // Unlike the file above, the Content-ID lacks angle brackets and no part is marked
        // osci@message.
        Files.writeString(fetched, String.join("\n", "MIME-Version: 1.0", "", "--MIME_boundary_x", "",
                "<xenc:CipherValue>SU5IQUxU</xenc:CipherValue>", "--MIME_boundary_x", "Content-ID: Antrag.pdf", "", "QkJCQg==",
                "--MIME_boundary_x--", ""));

        // An IOException is required rather than a result holding only the parts that could be
        // read.
        assertThrows(IOException.class, () -> MessageParser.parseEncryptedMessage(fetched.toFile()));
    }

    /** Waits for the dialog with the button, types the text into its password field and presses the button (not waiting: it may open a modal dialog). */
    private static void enter(String button, String text) throws Exception {
        Fx.waitUntil(() -> Fx.lookup(button).isPresent(), WAIT);
        // Text and click go in one runLater, so the field holds the text when the button's handler
        // reads it.
        Platform.runLater(() -> {
            Fx.<TextInputControl>lookup("#passwordField").orElseThrow().setText(text);
            Fx.<Button>lookup(button).orElseThrow().fire();
        });
    }

    private static MailboxConfiguration configuration(String folder, String zipFolder, ConfidentialMessageArchivingOption option) {
        // Credentials, PIN and safe ID come from notary.json; the certificate path is the copied
        // certificate folder; configurationConfirmed and oldMessageArchivalDesired are both set
        // true.
        return MailboxConfiguration.builder().mailboxType(MailboxType.BEN).contractId("contract-ben-1")
                .username(notary.getString("username")).password(notary.getString("password")).certificatePin(notary.getString("pin"))
                .certificateFilepath(data.resolve("ben/certificates/Maria Muster").toString())
                .safeId(notary.getString("safeId")).firstName("Maria").surname("Muster").displayName("Maria Muster")
                .saveFilePath(tmp.resolve(folder).toString()).saveZipFilePath(zipFolder == null ? null : tmp.resolve(zipFolder).toString())
                .configurationConfirmed(true).oldMessageArchivalDesired(true).confidentialMessageArchivingOption(option).build();
    }

    /** Changes message.json in place, so the message keeps its time in the mailbox. */
    private static void edit(String message, String key, Object value) throws IOException {
        Path file = data.resolve("ben/messages/" + message + "/message.json");
        // The JSON is parsed, changed and written back to the same file; the order of keys may
        // change.
        Files.writeString(file, new JSONObject(Files.readString(file)).put(key, value).toString());
    }

    private static Path single(Path folder, String namePart) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            List<Path> found = entries.filter(p -> p.getFileName().toString().contains(namePart)).toList();
            // Fails unless exactly one entry matches, naming the part and folder in the message.
            assertEquals(1, found.size(), namePart + " in " + folder);
            return found.get(0);
        }
    }

    /**
     * Counts only the direct entries of the folder.
     */
    private static long count(Path folder) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.count();
        }
    }
}
