package com.norravio.fydlox.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.testsupport.Fx;
import com.norravio.fydlox.ui.controllers.dialogs.DefineConfidentialPasswordController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.contract.ContractServer;

/** The error report and its fallback, "report a problem", and defining the confidential password. */
class ReportAndPasswordDialogsTest {

    /**
     * Expected button texts are compared against these bundle entries by key.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("i18n.FydloxResourceBundle");

    static {
        // Without a desktop the .eml fallback cannot be opened and reports failure; on Linux an
        // AWT Desktop.open from the JavaFX thread would instead hang the dialog.
        System.setProperty("java.awt.headless", "true");
    }

    @BeforeAll
    static void startFxAndWriteLog() throws Exception {
        Fx.start();
        // The log name is the week-based year, a dash and the week number with no zero padding, so
        // week 7 gives a name ending in "-7.log".
        LocalDate today = LocalDate.now();
        Path log = Path.of(System.getProperty("user.home"), ".fydlox",
                today.get(IsoFields.WEEK_BASED_YEAR) + "-" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + ".log");
        Files.createDirectories(log.getParent());
        // The log has one ordinary line, then a PIN, a bearer token and a "secret:" value that
        // itself contains '='.
        Files.writeString(log, "INFO archiving started\nDEBUG login pin=123456\nDEBUG Authorization: Bearer eyJhbGci\nDEBUG secret: s3cr=et\n");
    }

    @AfterEach
    void closeWindows() throws Exception {
        Fx.run(() -> Fx.stages().forEach(Stage::close));
    }

    @Test
    void errorReportIsUploadedWithoutSecrets() throws Exception {
        try (ContractServer server = contractServer()) {
            Button send = openErrorDialog();
            type("#emailTextField", "erika@example.org");
            Fx.run(send::fire);

            // A successful upload is shown by the send button changing its text.
            assertEquals(TEXTS.getString("error.report.sent"), Fx.call(send::getText));
            // Reading the first report received is enough because this test sends only one.
            JSONObject report = server.logReports().get(0);
            assertEquals("erika@example.org", report.getString("email"));
            assertTrue(report.getString("log").contains("archiving started"));
            assertFalse(report.getString("log").contains("123456"));
            assertFalse(report.getString("log").contains("eyJhbGci"), "bearer token");
            // This value contains '=' after the colon, so it checks that a value of that shape is
            // also removed.
            assertFalse(report.getString("log").contains("s3cr"), "value with '=' after ':'");
        }
    }

    @Test
    void failedUploadFallsBackToEmailDraft() throws Exception {
        // The nanoTime suffix makes the address unique, so draftMentioning finds this run's draft
        // and not one left in the temp directory by an earlier run.
        String email = "fallback-" + System.nanoTime() + "@example.org";
        Button send = openErrorDialog();
        type("#emailTextField", email);
        // No server is started here, so the upload cannot succeed.
        Fx.run(send::fire);

        assertTrue(draftMentioning(email).contains("To: support@reports.example"), "an .eml draft was written");
        assertEquals(TEXTS.getString("error.report.failed"), Fx.call(send::getText));
        // After a failure the button stays enabled so the report can be sent again.
        assertFalse(Fx.call(send::isDisabled), "can be sent again");
    }

    @Test
    void problemReportSendsDescriptionWithLogs() throws Exception {
        try (ContractServer server = contractServer()) {
            Platform.runLater(() -> new ErrorDialogs().showReportProblemDialog());
            Button send = Fx.await("#sendLogButton");
            // Sending is disabled while the email and description fields are empty.
            assertTrue(Fx.call(send::isDisabled));
            type("#emailTextField", "erika@example.org");
            type("#descriptionTextArea", "Die Archivierung bricht ab.");
            Fx.run(send::fire);

            // Completion is shown by confirmationText becoming visible, waited for at most 15
            // seconds.
            Fx.waitUntil(() -> Fx.lookup("#confirmationText").map(Node::isVisible).orElse(false), Duration.ofSeconds(15));
            JSONObject report = server.logReports().get(0);
            assertEquals("Die Archivierung bricht ab.", report.getString("description"));
            assertTrue(report.getString("log").contains("archiving started"));
        }
    }

    @Test
    void confidentialPasswordIsCheckedOnEveryChange() throws Exception {
        // The future completes only when the dialog method returns on the JavaFX thread, which
        // lets the test collect the controller later.
        CompletableFuture<DefineConfidentialPasswordController> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(new DefineConfidentialPasswordDialogs().showDefineConfidentialPasswordDialog()));
        Button next = Fx.await("#continueButton");
        Node error = Fx.await("#passwordValidationError");
        assertTrue(Fx.call(next::isDisabled), "empty");
        assertFalse(Fx.call(error::isVisible), "no error while empty");

        // A space and 'ü' make the password invalid, which must disable continue and show the
        // error.
        type("#passwordField", "geheim ü");
        assertTrue(Fx.call(() -> next.isDisabled() && error.isVisible()), "disallowed characters");
        // The show-password button switches to the plain passwordTextField, which the next step
        // types into.
        Fx.run(() -> Fx.<Button>lookup("#showPasswordButton").orElseThrow().fire());
        type("#passwordTextField", "Geheim!42");
        assertFalse(Fx.call(() -> next.isDisabled() || error.isVisible()), "checked in the plain field too");
        Fx.run(next::fire);

        // Waits at most 10 seconds for the dialog method to return after continue is fired.
        DefineConfidentialPasswordController controller = result.get(10, TimeUnit.SECONDS);
        assertTrue(controller.isAccepted());
        assertEquals("Geheim!42", controller.getPassword());
    }

    private static ContractServer contractServer() throws Exception {
        var settings = StandIns.settings();
        // The server serves data from stubs/data and listens on the port that the settings give
        // for "send.log.file".
        return ContractServer.start(Path.of("stubs/data"), StandIns.port(settings, "send.log.file"), settings);
    }

    private static Button openErrorDialog() throws Exception {
        // The pin.invalid keys only supply the dialog's title and message, and the test uses the
        // dialog for its report button.
        Platform.runLater(() -> new ErrorDialogs().showErrorDialogDialog("pin.invalid.title", "pin.invalid.error"));
        return Fx.await("#sendReportButton");
    }

    private static void type(String selector, String text) throws Exception {
        TextInputControl field = Fx.await(selector);
        Fx.run(() -> field.setText(text));
    }

    /**
     * Lists the temp directory, reads each file whose name starts with fydlox-error-report-, and
     * returns the first one containing the text. If none matches it returns "", which makes the
     * caller's contains check fail.
     */
    private static String draftMentioning(String text) throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("fydlox-error-report-")).toList()) {
                String draft = Files.readString(file);
                if (draft.contains(text)) {
                    return draft;
                }
            }
        }
        return "";
    }
}
