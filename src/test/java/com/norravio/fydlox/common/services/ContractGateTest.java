/*
 * Drives a beN mailbox through the login, archiving and settings dialogs against local contract,
 * XTA and beN REST servers. The tests run in a fixed order because they share one contract server
 * whose state changes. Tests 1 and 2 start while contract-ben-1 is not marked active, so the login
 * dialog and the archiving run must show the subscription-expired error and stop. Test 2 then
 * marks it active, and tests 3 and 4 rely on that to archive into a zip folder and to reveal a
 * saved confidential password. UI steps go through Fx, which runs and polls on the JavaFX thread,
 * and the user's .fydlox settings are wiped before the class.
 */
package com.norravio.fydlox.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.testsupport.Fx;
import com.norravio.fydlox.ui.dialogs.BaseDialog;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Year;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;
import standin.ben.BenRestServer;
import standin.ben.XtaServer;
import standin.contract.ContractServer;

/**
 * A beN mailbox against the stand-ins while its contract is unpaid, then after the test marks it
 * paid: the contract check comes first in the login dialog and in every archiving run; then the
 * zip-only mailbox and the confidential password shown after a notary login.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContractGateTest {

    /**
     * Upper bound for each UI wait, and Fx.waitUntil polls every 100 ms until it is reached.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * The program's own texts, so assertions compare against whatever the bundle holds rather than
     * fixed wording.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("i18n.FydloxResourceBundle");

    /**
     * Shared by all tests: it holds the server data and the archive and zip folders that the
     * assertions inspect.
     */
    @TempDir
    static Path tmp;
    private static JSONObject notary;
    private static ContractServer contract;
    /**
     * Closed in list order after all tests; the contract server also has its own field so that
     * test 2 can change its state.
     */
    private static List<AutoCloseable> servers;

    @BeforeAll
    static void startStandIns() throws Exception {
        Path data = tmp.resolve("data");
        // The false argument copies the files without keeping their original modification dates.
        FileUtils.copyDirectory(new File("stubs/data/ben"), data.resolve("ben").toFile(), false);
        notary = new JSONObject(Files.readString(data.resolve("ben/notary.json")));
        // Wiping the user's .fydlox folder starts the class with no saved mailboxes or settings.
        FileUtils.deleteDirectory(new File(System.getProperty("user.home"), ".fydlox"));
        Properties settings = StandIns.settings();
        // The contract server reads stubs/data directly, while the XTA and REST servers read the
        // temporary copy.
        contract = ContractServer.start(Path.of("stubs/data"), StandIns.port(settings, "check.contract.validity.url"), settings);
        servers = List.of(contract, XtaServer.start(data, StandIns.port(settings, "ben.server.url")),
                BenRestServer.start(data, StandIns.port(settings, "ben.um.url"), settings));
        // JavaFX must be running before any test posts work with Platform.runLater.
        Fx.start();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    @Test
    @Order(1)
    void loginWithAnUnpaidContractKeepsNoToken() throws Exception {
        // Unzipped archiving into tmp/archive, with no zip folder.
        MailboxConfiguration mailbox = mailbox("archive", null);
        // showAndWaitLoginDialog only returns once the dialog closes, so it runs inside runLater
        // and this latch signals its return to the test thread.
        CountDownLatch closed = new CountDownLatch(1);
        Platform.runLater(() -> {
            new LoginDialogs().showAndWaitLoginDialog(mailbox, new CountDownLatch(1));
            closed.countDown();
        });
        // The fields are filled and Login fired in one runLater rather than Fx.run, because the
        // error dialog that follows may block in showAndWait and Fx.run would wait for it.
        Fx.<TextInputControl>await("#userNameTextField");
        Platform.runLater(() -> {
            Fx.<TextInputControl>lookup("#userNameTextField").orElseThrow().setText(notary.getString("username"));
            Fx.<TextInputControl>lookup("#passwordField").orElseThrow().setText(notary.getString("password"));
            Fx.<Button>lookup("#loginButton").orElseThrow().fire();
        });
        // The contract check refuses the login before any token is kept and shows the
        // subscription-expired error.
        closeErrorDialog("subscription.expired.title");
        Fx.run(() -> {
            Text close = Fx.<Text>lookup("#closeButton").orElseThrow();
            // The close control is a Text, not a button, so a primary single click is synthesized
            // for it.
            Event.fireEvent(close, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });

        // The dialog call must return within 30 seconds once the dialog is closed.
        assertTrue(closed.await(30, TimeUnit.SECONDS), "no further step after the refused login");
        assertNull(mailbox.getBenToken());
    }

    @Test
    @Order(2)
    void unpaidContractStopsTheRunOnceItsDialogClosesAndAPaidOneIsArchived() throws Exception {
        MailboxConfiguration mailbox = mailbox("archive", null);
        CountDownLatch finished = new CountDownLatch(1);
        // The callback counts down when the run ends, which happens only after the error dialog is
        // closed.
        new ArchivingTask().archiveMessageForOneConfiguration(mailbox, finished::countDown);
        closeErrorDialog("subscription.expired.title");
        assertTrue(finished.await(60, TimeUnit.SECONDS), "the run ends once the dialog is closed");
        // No archive folder at all means the run stopped before writing anything.
        assertFalse(Files.exists(tmp.resolve("archive")), "nothing archived");

        // From here on the contract stays active for the rest of the class.
        contract.markActive("contract-ben-1");
        // The folder check right after this call assumes the run has finished by the time it
        // returns.
        new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox));
        // Incoming messages are filed under a folder named after the current year.
        assertTrue(Files.isDirectory(tmp.resolve("archive/beN-Maria-Muster/eingehend/" + Year.now())));
    }

    @Test
    @Order(3)
    void zipOnlyMailboxIsArchivedAndItsArchivedTodayListOpens() throws Exception {
        // Zip-only: saveUnzipped is false and only tmp/zip is set.
        MailboxConfiguration mailbox = mailbox(null, "zip");
        // Saved into ConfigurationData so that the mailbox list dialog shows a row for it.
        ConfigurationData.addOrUpdateMailboxConfiguration(mailbox);
        new ArchivingTask().archiveMessagesForMultipleConfiguration(List.of(mailbox));
        try (var zips = Files.list(tmp.resolve("zip/beN-Maria-Muster/eingehend/" + Year.now()))) {
            assertTrue(zips.anyMatch(zip -> zip.toString().endsWith(".zip")));
        }

        Fx.run(() -> new SettingsDialogs().showMailboxListDialog());
        // The bell exists only once the list is built, so the test polls for it.
        Fx.waitUntil(() -> bell() != null, WAIT);
        Fx.run(() -> bell().fire());
        // The archived-today list counts as open once its box shows the no-messages text.
        Fx.waitUntil(() -> Fx.<Label>lookup("#archivedMessagesBox .label")
                .filter(label -> label.getText().equals(TEXTS.getString("archiving.no.messages"))).isPresent(), WAIT);
    }

    @Test
    @Order(4)
    void confidentialPasswordIsShownAgainAfterANotaryLogin() throws Exception {
        MailboxConfiguration mailbox = mailbox("archive", null);
        // With ARCHIVE_ENCRYPTED and a saved password, the settings offer to show that password.
        mailbox.setConfidentialMessageArchivingOption(ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED);
        new ConfidentialPasswordService(SecureStorageService.create()).saveConfidentialPassword(mailbox, "Geheim-7z", "token");
        Fx.run(() -> {
            Stage stage = BaseDialog.createUndecoratedStage();
            stage.setScene(new Scene(new Pane()));
            new SettingsDialogs().navigateToSettings(stage, mailbox);
            stage.show();
        });
        Button show = Fx.await("#showConfidentialPasswordButton");
        // Fired without waiting because it opens the login dialog, which blocks until it is
        // closed.
        Platform.runLater(show::fire);
        Fx.<TextInputControl>await("#userNameTextField");
        Platform.runLater(() -> {
            Fx.<TextInputControl>lookup("#userNameTextField").orElseThrow().setText(notary.getString("username"));
            Fx.<TextInputControl>lookup("#passwordField").orElseThrow().setText(notary.getString("password"));
            Fx.<Button>lookup("#loginButton").orElseThrow().fire();
        });
        // Success means some showing stage has a plain TextField, not a PasswordField, with the id
        // passwordField that holds the saved password.
        Fx.waitUntil(() -> Fx.stages().stream().map(stage -> stage.getScene().lookup("#passwordField"))
                .anyMatch(field -> field instanceof TextField && !(field instanceof PasswordField)
                        && "Geheim-7z".equals(((TextField) field).getText())), WAIT);
    }

    /** The archived-today bell of the mailbox row. Call on the JavaFX thread. */
    private static Button bell() {
        // Returns the first button in the mailbox list whose tooltip has the archived-recently
        // text, or null while there is none, which is the condition waitUntil polls.
        return Fx.lookup("#mailboxList").stream().flatMap(list -> list.lookupAll(".button").stream()).map(Button.class::cast)
                .filter(button -> button.getTooltip() != null
                        && button.getTooltip().getText().equals(TEXTS.getString("archiving.recently.message")))
                .findFirst().orElse(null);
    }

    private static void closeErrorDialog(String titleKey) throws Exception {
        // Matches the error title by resource key, so an error dialog with another title does not
        // count.
        Fx.waitUntil(() -> Fx.<Text>lookup("#errorTitle").filter(t -> t.getText().equals(TEXTS.getString(titleKey))).isPresent(), WAIT);
        // The first primary button of an error-styled dialog closes it.
        Fx.run(() -> Fx.<Button>lookup(".dialog-borders-error .primary-button").orElseThrow().fire());
    }

    /**
     * Either folder may be null, and each save flag follows whether its folder is given; the
     * certificate path points into the copied beN data.
     */
    private static MailboxConfiguration mailbox(String folder, String zipFolder) {
        return MailboxConfiguration.builder().mailboxType(MailboxType.BEN).contractId("contract-ben-1").licenseCode("BEN01-XY34Z")
                .username(notary.getString("username")).password(notary.getString("password")).certificatePin(notary.getString("pin"))
                .certificateFilepath(tmp.resolve("data/ben/certificates/Maria Muster").toString())
                .safeId(notary.getString("safeId")).firstName("Maria").surname("Muster").displayName("Maria Muster")
                .saveFilePath(folder == null ? null : tmp.resolve(folder).toString())
                .saveZipFilePath(zipFolder == null ? null : tmp.resolve(zipFolder).toString())
                .saveUnzipped(folder != null).saveZipped(zipFolder != null)
                .configurationConfirmed(true).oldMessageArchivalDesired(true)
                .confidentialMessageArchivingOption(ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE).build();
    }
}
