/*
 * Asks for a certificate PIN and checks it with CertificateConfigurationService against a
 * certificates.yml found under the configured certificate path. initialize fills the PIN field
 * from the configuration, but a configured PIN that fails the check is cleared first, and a saved
 * copy of it is removed from secure storage when it matches. initialize also keeps the button
 * disabled while the input is blank and asks for confirmation when saving is ticked. getCertPin
 * checks the typed PIN: a failing PIN is wiped from the configuration, both fields and matching
 * secure storage, while a passing PIN is kept in the configuration, saved or removed per the
 * checkbox, and followed by closing the stage and calling setCountDownLatchToZero.
 */
package com.norravio.fydlox.ui.controllers.login;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.decryption.configuration.CertificateConfigurationService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.SecurityWarningDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Ben cert pin controller.
 */
public class BenCertPinController extends PasswordFieldController {
    @FXML
    Button pinButton;
    @FXML
    Text loginRow1;
    @FXML
    Text errorInvalidPin;
    @FXML
    HBox logoPane;
    @FXML
    CheckBox savePinCheckBox;
    private final MailboxConfiguration mailboxConfiguration;
    private final CertificateConfigurationService certificateConfigurationService;
    private final ErrorDialogs errorDialogs;
    private static final Logger LOGGER = LogManager.getLogger(BenCertPinController.class);
    /**
     * Used only after a valid PIN, and only when the configuration is already confirmed, to open
     * the mailbox list.
     */
    SettingsDialogs settingsDialogs = new SettingsDialogs();
    SecurityWarningDialogs securityWarningDialogs = new SecurityWarningDialogs();

    /**
     * Instantiates a new Ben cert pin controller.
     *
     * @param mailboxConfiguration the mailbox configuration
     * @param countDownLatch       the count down latch
     */
    public BenCertPinController(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
        this.mailboxConfiguration = mailboxConfiguration;
        // The latch field belongs to the superclass and is handed to setCountDownLatchToZero once
        // a valid PIN is accepted.
        this.countDownLatch = countDownLatch;
        this.certificateConfigurationService = new CertificateConfigurationService();
        this.errorDialogs = new ErrorDialogs();
    }

    /**
     * Initialize.
     */
    @FXML
    public void initialize() {
        if (logoPane != null) {
            ImageView imageView = (ImageView) logoPane.lookup("#logoIcon");
            Image image = IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 25.0, 25.0);
            imageView.setImage(image);
        }
        if (loginRow1 != null) {
            setDisplayName(loginRow1, "login.row1", mailboxConfiguration);
        }
        if (pinButton != null) {
            // The button stays disabled only while both the masked and the plain-text field are
            // blank.
            pinButton.setDisable(  
                StringUtils.isBlank(passwordField.getText()) &&
                    StringUtils.isBlank(passwordTextField.getText()));
        }
        if (passwordField != null) {
            final String configuredPin = mailboxConfiguration.getCertificatePin();
            // The path is the certificate directory plus ben/osciCertificates/certificates.yml, so
            // a directory of "/data" gives "/data/ben/osciCertificates/certificates.yml" on a
            // system whose separator is "/".
            final String certificateYamlFilepath = String.join(File.separator, mailboxConfiguration.getCertificateFilepath(), "ben", "osciCertificates", "certificates.yml");
            // A blank configured PIN skips the check. A configured PIN that fails the check is
            // nulled before the field is filled, so the field then starts empty.
            if (StringUtils.isNotBlank(configuredPin) &&
                !certificateConfigurationService.isPinValid(configuredPin, certificateYamlFilepath)) {
                deleteStoredPinIfInvalid(configuredPin);
                mailboxConfiguration.setCertificatePin(null);
            }
            passwordField.setText(mailboxConfiguration.getCertificatePin());
            // Focus is requested through runLater so it runs in a later pass of the UI thread
            // rather than during FXML loading.
            Platform.runLater(passwordField::requestFocus );

            // Each listener looks only at its own field's new value, so after the first edit the
            // button follows whichever field changed last.
            passwordField.textProperty().addListener((observable, oldValue, newValue) -> pinButton.setDisable(StringUtils.isBlank(newValue)));
            passwordTextField.textProperty().addListener((observable, oldValue, newValue) -> pinButton.setDisable(StringUtils.isBlank(newValue)));
        }
        if (savePinCheckBox != null) {

            // Only ticking shows the warning. Declining unticks the box, which fires this listener
            // again with false and shows no second dialog.
            savePinCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (Boolean.TRUE.equals(newValue)) {
                        boolean accepted = securityWarningDialogs.showWarningDialog(
                            "warning.title.pin",
                            "warning.pin.text");
                        if (!accepted) {
                            savePinCheckBox.setSelected(false);
                        }
                }
            });
        }

    }

    @FXML
    void getCertPin(Event event) {
        // Reads whichever field is currently shown, as reported by isPasswordVisible.
        String certificatePin = isPasswordVisible() ? passwordTextField.getText() : passwordField.getText();
        final String certificateYamlFilepath = String.join(File.separator, mailboxConfiguration.getCertificateFilepath(), "ben", "osciCertificates", "certificates.yml");
        // On a wrong PIN the dialog stays open with the error text shown, and both fields are
        // emptied for a new try.
        if (!certificateConfigurationService.isPinValid(certificatePin, certificateYamlFilepath)) {
            deleteStoredPinIfInvalid(certificatePin);
            errorDialogs.showErrorDialogDialog("pin.invalid.title", "pin.invalid.error");
            errorInvalidPin.setVisible(true);
            mailboxConfiguration.setCertificatePin(null);
            passwordField.clear();
            passwordTextField.clear();
        } else {
            mailboxConfiguration.setCertificatePin(certificatePin);
            savePinToSecureStorage(certificatePin);
            // The stage is closed before the optional mailbox list and before the latch is
            // released.
            getStageFromEvent(event).close();
            if(mailboxConfiguration.isConfigurationConfirmed()) {
                settingsDialogs.showMailboxListDialog();
            }
            setCountDownLatchToZero(countDownLatch);
        }
    }

    /**
     * Nothing happens without a contract id. A stored PIN is removed only when it equals the given
     * one; StringUtils.equals also treats two nulls as equal. If reading or deleting throws, a
     * deletion without the comparison is tried, and a second failure is only logged.
     */
    private void deleteStoredPinIfInvalid(String pin) {
        final String contractId = mailboxConfiguration.getContractId();
        if (StringUtils.isBlank(contractId)) {
            return;
        }

        try {
            final Optional<String> savedPin = SecureStorageService.create().retrievePin(contractId);
            if (savedPin.isPresent() && StringUtils.equals(savedPin.get(), pin)) {
                SecureStorageService.create().deleteStoredPIN(contractId);
                LOGGER.info("Deleted invalid saved PIN for contract {}", contractId);
            }
        } catch (final Exception exception) {
            LOGGER.warn("Could not inspect or delete invalid saved PIN for contract {}", contractId, exception);
            try {
                SecureStorageService.create().deleteStoredPIN(contractId);
            } catch (final Exception deleteException) {
                LOGGER.warn("Could not delete invalid saved PIN for contract {}", contractId, deleteException);
            }
        }
    }

    /**
     * With the box unticked, any saved PIN for the contract is removed; this branch does not check
     * the contract id for blankness and catches nothing. With the box ticked, the PIN is stored
     * only when both the contract id and the PIN are non-blank, and a failure to store is only
     * logged.
     */
    private void savePinToSecureStorage(String pin) {
        final String contractId = mailboxConfiguration.getContractId();
        if(!savePinCheckBox.isSelected()){
            final Optional<String> savedPin = SecureStorageService.create().retrievePin(contractId);
            if (savedPin.isPresent()) {
                SecureStorageService.create().deleteStoredPIN(contractId);
            }
        }
         else if (StringUtils.isNotBlank(contractId) && StringUtils.isNotBlank(pin)) {
            try {
                SecureStorageService.create().storePin(contractId, pin);
            } catch (final Exception e) {
                LOGGER.warn("Could not store PIN for contract {}", contractId, e);
            }
        }
    }
}
