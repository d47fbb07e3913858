/*
 * Checks how the beA and beN login dialogs and the beN certificate PIN dialog react to a missing
 * token, empty fields or a wrong PIN. Each dialog is opened with Platform.runLater and given a
 * CountDownLatch. A latch still at 1 means the dialog has not reported a login, and a latch at 0
 * means the login went through. The token file and the certificate folder are written under the
 * user.home directory, and all stages are closed after each test.
 */
package com.norravio.fydlox.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.testsupport.Fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wrong-entry paths of the beA, beN and beN certificate PIN dialogs. */
class LoginDialogsTest {

    /**
     * Expected titles are looked up by key in this bundle rather than written out, so the
     * assertions follow whichever locale the bundle resolves to.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("i18n.FydloxResourceBundle");
    /**
     * The token path and the generated certificate folder are placed under the user.home system
     * property.
     */
    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        Fx.run(() -> Fx.stages().forEach(Stage::close));
    }

    @Test
    void beaLoginNeedsPinAndExistingTokenFile() throws Exception {
        MailboxConfiguration mailbox = mailbox(MailboxType.BEA);
        // This path points at a file that is never created, so a login attempt reaches the
        // certificate-not-found error rather than a PIN check.
        mailbox.setCertificateFilepath(HOME.resolve("missing.p12").toString());
        CountDownLatch latch = new CountDownLatch(1);
        // The dialog is started from the JavaFX queue, and the test thread goes on to look for its
        // controls.
        Platform.runLater(() -> new LoginDialogs().showAndWaitLoginDialog(mailbox, latch));

        Button login = Fx.await("#loginButton");
        // The button must stay disabled until the PIN field holds text.
        assertTrue(Fx.call(login::isDisabled), "empty PIN");
        type("#passwordField", "123456");
        assertFalse(Fx.call(login::isDisabled));
        // Enter fires the login button; the token file does not exist
        Platform.runLater(() -> login.getScene().getAccelerators().get(new KeyCodeCombination(KeyCode.ENTER)).run());
        assertEquals(TEXTS.getString("certificate.not.found.title"), Fx.<Text>await("#errorTitle").getText());
        // The error dialog is the one styled dialog-borders-error, and firing its primary button
        // closes it.
        Fx.run(() -> Fx.<Button>lookup(".dialog-borders-error .primary-button").orElseThrow().fire());
        Fx.waitUntil(() -> Fx.lookup("#errorTitle").isEmpty(), Duration.ofSeconds(10));
        // The latch was not counted down, so the failed attempt left the login dialog open instead
        // of finishing it.
        assertEquals(1, latch.getCount(), "login dialog stays open");

        // no token linked at all: the PIN field is locked
        closeWindows();
        // With no certificate path at all, the same mailbox and the same uncounted latch are
        // reused for a second dialog.
        mailbox.setCertificateFilepath(null);
        Platform.runLater(() -> new LoginDialogs().showAndWaitLoginDialog(mailbox, latch));
        // The check passes only when the plain PIN field is both visible and disabled, and it
        // waits at most 20 seconds.
        Fx.waitUntil(() -> Fx.<TextInputControl>lookup("#passwordTextField")
                .map(field -> field.isVisible() && field.isDisabled()).orElse(false), Duration.ofSeconds(20));
        assertTrue(Fx.call(() -> Fx.<Button>lookup("#loginButton").orElseThrow().isDisabled()));
    }

    @Test
    void benLoginNeedsUserAndPasswordAndSavingAsksFirst() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // A beN mailbox without a certificate path asks for user name and password instead of a
        // PIN.
        Platform.runLater(() -> new LoginDialogs().showAndWaitLoginDialog(mailbox(MailboxType.BEN), latch));

        Button login = Fx.await("#loginButton");
        assertTrue(Fx.call(login::isDisabled));
        type("#userNameTextField", "erika");
        assertTrue(Fx.call(login::isDisabled), "no password");
        type("#passwordField", "geheim");
        assertFalse(Fx.call(login::isDisabled));
        // Clearing the user name after both fields were filled must disable the button again, so
        // both fields are checked on each change.
        type("#userNameTextField", "");
        assertTrue(Fx.call(login::isDisabled), "no user name");

        // ticking "save password" shows the security warning; declining unticks it
        CheckBox save = Fx.await("#savePasswordCheckBox");
        // The tick is queued with runLater so the test can go on to wait for the warning it
        // triggers.
        Platform.runLater(() -> save.setSelected(true));
        Node warning = Fx.await("#warningTitle");
        assertEquals(TEXTS.getString("warning.title.password"), ((Text) warning).getText());
        // The secondary button of the warning's scene is the declining choice, after which the
        // checkbox must be unticked again.
        Fx.run(() -> ((Button) warning.getScene().lookup(".secondary-button")).fire());
        Fx.waitUntil(() -> !save.isSelected(), Duration.ofSeconds(10));
        assertEquals(1, latch.getCount());
    }

    @Test
    void wrongCertificatePinIsRejectedAndRightOneSavedAfterWarning() throws Exception {
        MailboxConfiguration mailbox = mailbox(MailboxType.BEN);
        // The folder's key is locked with PIN 4711, so 9999 below fails to unlock it and 4711
        // succeeds.
        mailbox.setCertificateFilepath(certificateFolder("4711").toString());
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> new LoginDialogs().showBenCertPinDialog(mailbox, latch));

        Button pin = Fx.await("#pinButton");
        type("#passwordField", "9999");
        Platform.runLater(pin::fire);
        assertEquals(TEXTS.getString("pin.invalid.title"), Fx.<Text>await("#errorTitle").getText());
        Fx.run(() -> Fx.<Button>lookup(".dialog-borders-error .primary-button").orElseThrow().fire());
        // After the error is closed, the inline invalid-PIN text must show, the entered PIN must
        // be cleared and the latch must still be 1.
        Fx.waitUntil(() -> Fx.<Text>lookup("#errorInvalidPin").map(Node::isVisible).orElse(false), Duration.ofSeconds(10));
        assertEquals("", Fx.call(() -> Fx.<TextInputControl>lookup("#passwordField").orElseThrow().getText()));
        assertEquals(1, latch.getCount());

        CheckBox save = Fx.await("#savePinCheckBox");
        // Ticking "save PIN" brings up a dialog with an accept button, and accepting keeps the
        // tick for the next attempt.
        Platform.runLater(() -> save.setSelected(true));
        Button accept = Fx.await("#acceptButton");
        Fx.run(accept::fire);
        type("#passwordField", "4711");
        Fx.run(pin::fire);
        // The latch reaches 0 once the correct PIN is given, and the PIN is then found in secure
        // storage under the mailbox's contract id.
        assertEquals(0, latch.getCount());
        assertEquals(Optional.of("4711"), SecureStorageService.create().retrievePin(mailbox.getContractId()));
    }

    /**
     * Builds a fresh mailbox whose contract id is "contract-" followed by the type's string form,
     * so each type gets its own storage key.
     */
    private static MailboxConfiguration mailbox(MailboxType type) {
        MailboxConfiguration mailbox = new MailboxConfiguration();
        mailbox.setMailboxType(type);
        mailbox.setContractId("contract-" + type);
        mailbox.setFirstName("Erika");
        mailbox.setSurname("Muster");
        return mailbox;
    }

    /**
     * Sets the text directly instead of simulating key presses.
     */
    private static void type(String selector, String text) throws Exception {
        TextInputControl field = Fx.await(selector);
        Fx.run(() -> field.setText(text));
    }

    /** A beN certificate folder whose certificates.yml holds an RSA key locked with the PIN. */
    private static Path certificateFolder(String pin) throws Exception {
        // A 1024-bit RSA key pair is generated only to have something to encrypt.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The private key is written as encrypted PKCS#8 with AES-256-CBC and an HMAC-SHA256 key
        // derivation, and the PIN is the password.
        var encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setPRF(PKCS8Generator.PRF_HMACSHA256)
                .setProvider(new BouncyCastleProvider()).setPassword(pin.toCharArray()).build();
        // getContent returns the DER bytes of the encrypted key, which are Base64-encoded into the
        // YAML below.
        byte[] key = new JcaPKCS8Generator(generator.generateKeyPair().getPrivate(), encryptor).generate().getContent();
        // The folder path is fixed, so a second call overwrites the same certificates.yml.
        Path folder = Files.createDirectories(HOME.resolve("ben-cert/ben/osciCertificates"));
        Files.writeString(folder.resolve("certificates.yml"), """
                currentCertificateSerial: "1"
                certificates:
                  - serial: "1"
                    privateKey: "%s"
                """.formatted(Base64.getEncoder().encodeToString(key)));
        // The root ben-cert is returned rather than the osciCertificates subfolder, and this root
        // is what the mailbox stores as its certificate path.
        return HOME.resolve("ben-cert");
    }
}
