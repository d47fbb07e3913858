/*
 * Runs the beA login dialog from start to finish in a single test. LoginDialogs opens the dialog
 * on the FX thread for a MailboxConfiguration taken from BeaStandIns. The test types PINs and
 * fires buttons through the Fx helpers. It then checks what the controller writes back into that
 * shared configuration: the login, the AES handler and the card details. The software pass and the
 * card pass run in order on the same mailbox, and between them the login and handler are cleared.
 */
package com.norravio.fydlox.bea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.testsupport.Fx;
import com.norravio.fydlox.ui.controllers.login.BeaLoginController;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/** The beA login dialog against the stand-ins: software token with wrong and right PIN, then the stand-in smart card. */
class BeaLoginTest {

    @Test
    void logsInWithSoftwareTokenAndWithCard() throws Exception {
        // Try-with-resources closes the services started for the test, even when an assertion
        // fails.
        try (BeaStandIns standIns = BeaStandIns.start()) {
            MailboxConfiguration mailbox = standIns.mailbox(ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED);
            // An unconfirmed configuration with no stored PIN makes the dialog ask for the PIN
            // instead of logging in on its own.
            mailbox.setConfigurationConfirmed(false);
            mailbox.setCertificatePin(null);
            // The controller is created on the FX thread inside runLater, so an AtomicReference
            // hands it safely to the test thread.
            AtomicReference<BeaLoginController> dialog = new AtomicReference<>();
            Fx.start();
            Platform.runLater(() -> dialog.set(new LoginDialogs().showBeaLoginDialog(mailbox)));

            // software token, wrong PIN: the dialog's PIN error
            PasswordField pin = Fx.await("#passwordField");
            Button login = Fx.await("#loginButton");
            // Controls are changed and fired on the FX thread, as JavaFX requires.
            Fx.run(() -> {
                pin.setText("999999");
                login.fire();
            });
            Text pinError = Fx.await("#errorInvalidPin");
            Fx.waitUntil(pinError::isVisible, Duration.ofSeconds(30));
            // A failed PIN must leave no login stored on the mailbox.
            assertNull(mailbox.getLogin());

            // right PIN: logged in as the token's user, session key opened
            Fx.run(() -> {
                pin.setText("123456");
                login.fire();
            });
            // The null check covers the case where runLater has not yet stored the controller.
            Fx.waitUntil(() -> dialog.get() != null && dialog.get().isLoggedIn(), Duration.ofSeconds(30));
            assertEquals(BeaStandIns.USER, mailbox.getLogin().getLoginUserResponse().getSessionKey().getSafeId());
            assertNotNull(mailbox.getAesHandler());
            // the setup wizard's postbox check and identity lookup
            BeaMailbox beaMailbox = new BeaMailbox(mailbox);
            assertEquals(List.of(BeaStandIns.USER), beaMailbox.getUserPostboxSafeIds());
            assertEquals("Meier", beaMailbox.getIdentityFromSafeId(BeaStandIns.USER, mailbox.getLogin().getSessionId()).getvCardName());

            // hardware token: the toolkit's token dialog, the card refuses a wrong PIN, then opens
            mailbox.setLogin(null);
            mailbox.setAesHandler(null);
            Platform.runLater(() -> dialog.set(new LoginDialogs().showBeaLoginDialog(mailbox)));
            Button hardware = Fx.await("#hwLoginButton");
            // The button is fired through runLater without waiting, so the test thread goes on to
            // await the token dialog's PIN field.
            Platform.runLater(hardware::fire);
            PasswordField cardPin = Fx.await("#tokenPin");
            DialogPane pane = Fx.await(".dialog-pane");
            Fx.run(() -> {
                cardPin.setText("0000");
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            Label cardError = Fx.await("#tokenError");
            // The label text is read on the FX thread through Fx.call.
            assertFalse(Fx.call(() -> cardError.getText().isEmpty()));
            Fx.run(() -> {
                cardPin.setText("4711");
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            Fx.waitUntil(() -> dialog.get().isLoggedIn(), Duration.ofSeconds(30));
            // The card details that are kept for reuse must mark this login as a smart-card login.
            assertTrue(mailbox.getLogin().getCardDetailsToReuse().getCryptoInformation().isSmartcard());
            assertEquals(BeaStandIns.USER, mailbox.getLogin().getLoginUserResponse().getSessionKey().getSafeId());
            assertNotNull(mailbox.getAesHandler());
        }
    }
}
