/*
 * Holds the helpers shared by the setup tests and walks a beA mailbox through the wizard from the
 * SAFE-ID step to the confidential step. The contract server is started once for the class and
 * answers the licence and registration calls, after the saved settings under the user's .fydlox
 * folder are wiped. behindLicence builds the configuration the licence step would hand on, open
 * shows the wizard and jumps to a step, and click and disabled act on the first node that matches
 * a selector, each on the JavaFX thread.
 */
package com.norravio.fydlox.ui.controllers.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.testsupport.Fx;
import com.norravio.fydlox.ui.dialogs.SetupDialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.contract.ContractServer;

/** The setup wizard walked step by step, as from the licence step on (the contract stand-in answers). */
class SetupWizardTest {

    /**
     * Tests here and in FolderNameEditorTest write and delete under the real home folder.
     */
    static final Path HOME = Path.of(System.getProperty("user.home"));
    /**
     * Typed into the wizard and expected back in the field, the confirmation, the yaml and the
     * contract server's registrations.
     */
    static final String SAFE_ID = "DE.BRAK.0123abcd-0000-1111-2222-333344445555.ab12";
    static ContractServer contract;

    @BeforeAll
    static void startContractStandIn() throws Exception {
        FileUtils.deleteDirectory(HOME.resolve(".fydlox").toFile());
        Properties settings = StandIns.settings();
        contract = ContractServer.start(Path.of("stubs/data"), StandIns.port(settings, "check.contract.validity.url"), settings);
    }

    @AfterAll
    static void stopContractStandIn() {
        contract.close();
    }

    /** A configuration as the licence step hands it on for a known code. */
    static MailboxConfiguration behindLicence(MailboxType type) {
        MailboxConfiguration config = new MailboxConfiguration();
        // The licence code and contract id are chosen together by mailbox type.
        config.setLicenseCode(type == MailboxType.BEA ? "BEA01-AB12C" : "BEN01-XY34Z");
        config.setContractId(type == MailboxType.BEA ? "contract-bea-1" : "contract-ben-1");
        config.setMailboxType(type);
        // These three parts in this order give the preview ending
        // _Externer-Name_Nachrichtenbetreff.
        config.setMessageFolderNames(List.of("deliverDate", "externalName", "subject"));
        return config;
    }

    /** Opens the wizard (the licence step) and goes on to a step as the previous one would. */
    static void open(Consumer<SetupDialogs> step) throws Exception {
        // The wizard is shown and the step reached in one JavaFX call, so the next lookup already
        // sees the target step.
        Fx.run(() -> {
            SetupDialogs dialogs = new SetupDialogs();
            dialogs.showSetupDialog();
            step.accept(dialogs);
        });
    }

    static void click(String selector) throws Exception {
        // Waits until the handler returns, so it cannot be used for a control whose handler blocks
        // in showAndWait.
        Fx.run(() -> Fx.<ButtonBase>lookup(selector).orElseThrow().fire());
    }

    static boolean disabled(String selector) throws Exception {
        // Throws when no node matches, so a missing control fails the test.
        return Fx.call(() -> Fx.lookup(selector).orElseThrow().isDisabled());
    }

    @Test
    void beaMailboxIsWalkedFromSafeIdToTheConfidentialStepAndSaved() throws Exception {
        MailboxConfiguration config = behindLicence(MailboxType.BEA);
        open(dialogs -> dialogs.navigateToSafeIdPane(config));
        TextField safeId = Fx.await("#safeIdTextField");
        Fx.run(() -> safeId.setText(SAFE_ID));
        click("#nextButton");
        Fx.await("#dragBox");
        // Going back and then on again must keep the typed SAFE-ID.
        click("#backButton");
        assertEquals(SAFE_ID, Fx.<TextField>await("#safeIdTextField").getText());
        click("#nextButton");
        Fx.await("#dragBox");
        assertFalse(disabled("#nextButton"), "beA may go on without a certificate file");
        click("#nextButton");
        assertTrue(Fx.<Label>await("#messagePath").getText().endsWith("_Externer-Name_Nachrichtenbetreff"));
        click("#nextButton");
        assertTrue(Fx.<Node>await("#singleFolderSelection").isVisible());
        // Back from the directory step and forward again must land on the same steps.
        click("#backButton");
        Fx.await("#messagePath");
        click("#nextButton");
        Fx.await("#singleFolderSelection");

        // Next of the directory step logs in at the beA server; what it hands on is set here
        config.setSaveFilePath(HOME.resolve("archive").toString());
        config.setFirstName("Erika");
        config.setSurname("Muster");
        config.setDisplayName("Erika Muster");
        // The login is skipped by putting its results on the config and opening the confirmation
        // step directly.
        Fx.run(() -> new SetupDialogs().navigateToConfirmationPane(config));
        assertEquals(SAFE_ID, Fx.<Text>await("#egvpId").getText());
        assertEquals("Muster", Fx.<Text>await("#surname").getText());
        // Next on the confirmation saves: afterwards the yaml holds the code, the SAFE-ID and the
        // confirmed flag, and the contract server has the SAFE-ID registered.
        click("#nextButton");

        RadioButton doNotArchive = Fx.await("#doNotArchiveRadioButton");
        assertTrue(doNotArchive.isSelected());
        // The confidential step offers no way back.
        assertFalse(Fx.call(() -> Fx.lookup("#backButton").orElseThrow().isVisible()));
        String yaml = Files.readString(HOME.resolve(".fydlox/fydlox.yaml"));
        assertTrue(yaml.contains("BEA01-AB12C") && yaml.contains(SAFE_ID) && yaml.contains("configurationConfirmed: true"), yaml);
        assertEquals(SAFE_ID, contract.registeredSafeIds().get("contract-bea-1").getString("safe_id"));

        // finishing shows its notice (waiting), then the contract stand-in stores the option
        Platform.runLater(() -> Fx.<Button>lookup("#finishButton").orElseThrow().fire());
        // Finish was fired without waiting because its notice blocks, and OK closes that notice.
        Button ok = Fx.await("#okButton");
        Fx.run(ok::fire);
        // The option is set only after the notice closes, so it is polled for up to 20 seconds.
        Fx.waitUntil(() -> config.getConfidentialMessageArchivingOption() == ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE,
                Duration.ofSeconds(20));
    }
}
