/*
 * Opens single setup steps through SetupWizardTest's static helpers and feeds each one wrong
 * entries, checking that the next button stays disabled, the error text shows and the step does
 * not move on. The contract server from SetupWizardTest runs for the whole class, since the
 * licence check asks it about a code. visible and type read and change nodes on the JavaFX thread
 * through Fx.call and Fx.run. Each test opens its step with a fresh configuration, mostly from
 * behindLicence.
 */
package com.norravio.fydlox.ui.controllers.setup;

import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.SAFE_ID;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.behindLicence;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.click;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.disabled;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.testsupport.Fx;

import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What each setup step does with a wrong entry. */
class SetupStepChecksTest {

    /**
     * Started once for the class; the licence test needs its answer for the unpaid code.
     */
    @BeforeAll
    static void start() throws Exception {
        SetupWizardTest.startContractStandIn();
    }

    @AfterAll
    static void stop() {
        SetupWizardTest.stopContractStandIn();
    }

    private static boolean visible(String selector) throws Exception {
        // Read on the JavaFX thread; orElseThrow fails the test if the node is absent.
        return Fx.call(() -> Fx.lookup(selector).orElseThrow().isVisible());
    }

    private static void type(String selector, String text) throws Exception {
        Fx.run(() -> Fx.<TextField>lookup(selector).orElseThrow().setText(text));
    }

    @Test
    void licenceCodeOfWrongFormStaysHereUnknownIsMarkedAndUnpaidIsReported() throws Exception {
        open(dialogs -> dialogs.navigateToLicenseCode(new MailboxConfiguration()));
        Fx.await("#licenseCodeTextField");
        // A code of the wrong form keeps next disabled without any server call.
        type("#licenseCodeTextField", "ABC-12");
        assertTrue(disabled("#nextButton"));

        // A well-formed but unknown code lets next be pressed, then marks the field's box with the
        // invalid style and shows the error text.
        type("#licenseCodeTextField", "ZZZZZ-99999");
        click("#nextButton");
        assertTrue(visible("#errorTextLicenseCode"));
        assertTrue(Fx.call(() -> Fx.lookup("#textFieldHBox").orElseThrow().getStyleClass().contains("text-field-invalid")));

        // the contract stand-in answers unpaid: the error dialog waits, the step stays
        type("#licenseCodeTextField", "BEA01-AB12C");
        // Fired through runLater and not waited on, so the test can go on to await the error
        // dialog.
        Platform.runLater(() -> Fx.<Button>lookup("#nextButton").orElseThrow().fire());
        Text title = Fx.await("#errorTitle");
        assertEquals("Abonnement abgelaufen", title.getText());
        // Closing the dialog's window leaves the licence field in place, showing the step was not
        // left.
        Fx.run(() -> ((Stage) title.getScene().getWindow()).close());
        Fx.await("#licenseCodeTextField");
    }

    @Test
    void safeIdThatIsEmptyOrMalformedKeepsNextDisabledWithItsError() throws Exception {
        open(dialogs -> dialogs.navigateToSafeIdPane(behindLicence(MailboxType.BEA)));
        Fx.await("#safeIdTextField");
        // An empty safe ID already counts as an error when the step opens.
        assertTrue(disabled("#nextButton"));
        assertTrue(visible("#errorTextSafeId"));
        // A malformed ID keeps both the disabled button and the error; only SAFE_ID clears both.
        type("#safeIdTextField", "DE.BRAK.0123abcd.ab12");
        assertTrue(disabled("#nextButton"));
        assertTrue(visible("#errorTextSafeId"));
        type("#safeIdTextField", SAFE_ID);
        assertFalse(disabled("#nextButton"));
        assertFalse(visible("#errorTextSafeId"));
    }

    @Test
    void benCertificateStepWithoutValidFolderKeepsNextDisabled() throws Exception {
        open(dialogs -> dialogs.navigateToBenCertificateLinking(behindLicence(MailboxType.BEN)));
        Fx.await("#filePath");
        assertTrue(disabled("#nextButton"));

        // a folder without the certificate structure, no notary name yet
        MailboxConfiguration config = behindLicence(MailboxType.BEN);
        config.setCertificateFilepath(Files.createTempDirectory("no-certificates").toString());
        open(dialogs -> dialogs.navigateToBenCertificateLinking(config));
        Fx.await("#filePath");
        assertTrue(disabled("#nextButton"));
    }

    @Test
    void folderNameStepWithoutFormatShowsItsWarning() throws Exception {
        open(dialogs -> dialogs.navigateToMessageSave(behindLicence(MailboxType.BEA)));
        Fx.await("#unzippedCheckBox");
        assertFalse(visible("#downloadFormatWarningLabel"));
        // Clicking unzipped shows the warning and disables next; checking zip hides it again and
        // enables next.
        click("#unzippedCheckBox");
        assertTrue(visible("#downloadFormatWarningLabel"));
        assertTrue(disabled("#nextButton"));
        click("#zipFileCheckBox");
        assertFalse(visible("#downloadFormatWarningLabel"));
        assertFalse(disabled("#nextButton"));
    }

    @Test
    void directoryStepWithoutFolderOrWithTooLongPathCannotGoOn() throws Exception {
        MailboxConfiguration config = behindLicence(MailboxType.BEA);
        // Unzipped only, so the step shows a single path field and hides the dual folder
        // selection.
        config.setSaveUnzipped(true);
        config.setSaveZipped(false);
        open(dialogs -> dialogs.navigateToSelectSaveDirectory(config));
        Fx.await("#singlefilePath");
        assertTrue(disabled("#nextButton"));
        assertFalse(Fx.call(() -> Fx.<Node>lookup("#dualFolderSelection").orElseThrow().isVisible()));
        // An over-long path shows the error label with its German text.
        type("#singlefilePath", "/a/folder/path/that/is/longer/than/the/limit/allows");
        Label error = Fx.await("#singlePathErrorLabel");
        assertTrue(error.isVisible());
        assertEquals("Der Pfad ist zu lang.", error.getText());
    }
}
