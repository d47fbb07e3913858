/*
 * Login dialog for a beA mailbox, using either a hardware token or a software-token file plus PIN.
 * Hardware login runs directly in its click handler. Software login hands off to the inherited
 * loginWithoutHwToken, for which getTask, onLoginSucceeded and onLoginFailed are the overrides.
 * Both paths validate the logged-in user against the configuration and the user's postbox safe
 * IDs. A valid login stays in the MailboxConfiguration, closes the stage, may open the mailbox
 * list and counts down the shared latch. A rejected login clears it and leaves the dialog open.
 */
package com.norravio.fydlox.ui.controllers.login;

import com.norravio.fydlox.bea.BeaMailbox;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.LoginError;
import com.norravio.fydlox.common.dto.UserValidationResult;
import com.norravio.fydlox.common.services.SSLContextService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.SecurityWarningDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import de.brak.bea.application.dto.soap.types.BeaFault;
import de.governikus.bea.beaToolkit.exceptions.BeaException;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaLoginController extends LoginController {

    @FXML
    Text loginRow2;
    @FXML
    TextField swTokenField;
    @FXML
    HBox logoPane;
    @FXML
    CheckBox savePinCheckBox;

    ErrorDialogs errorDialogs = new ErrorDialogs();
    SecurityWarningDialogs securityWarningDialogs = new SecurityWarningDialogs();
    private static final Logger LOGGER = LogManager.getLogger(BeaLoginController.class);
    MailboxConfiguration mailboxConfiguration;

    SettingsDialogs settingsDialogs = new SettingsDialogs();

    /**
     * Set to true only after a login has passed user validation; callers read it through
     * isLoggedIn.
     */
    private boolean loggedIn;
    /**
     * When true, the save-PIN checkbox is hidden, the secure-storage step is skipped and the
     * mailbox list dialog is not opened after login.
     */
    private final boolean reauthentication;

    public BeaLoginController(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
        // A plain initial login, not a re-authentication.
        this(mailboxConfiguration, countDownLatch, false);
    }

    public BeaLoginController(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch,
                              boolean reauthentication) {
        this.mailboxConfiguration = mailboxConfiguration;
        this.countDownLatch = countDownLatch;
        this.reauthentication = reauthentication;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @FXML
    void initialize() {
        // These null checks let the controller work with layouts that lack these nodes. All of the
        // login-form setup below runs only when errorInvalidPin was injected.
        if (logoPane != null) {
            ImageView imageView = (ImageView) logoPane.lookup("#logoIcon");
            Image image = IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 25, 25);
            imageView.setImage(image);
        }

        if (errorInvalidPin != null) {
            startInitialize(mailboxConfiguration);
            setDisplayName(loginRow2, "login.row2", mailboxConfiguration);
            swTokenField.setText(Objects.toString(mailboxConfiguration.getCertificateFilepath(), ""));
            // The button starts enabled only when a token path is set and either password field is
            // non-blank. For example, a path with both password fields empty leaves it disabled.
            swLoginButton.setDisable(StringUtils.isBlank(swTokenField.getText())
                    || (StringUtils.isBlank(passwordField.getText())
                    && StringUtils.isBlank(passwordTextField.getText())));
            // With no token file configured, the PIN input is replaced by a disabled text field
            // carrying a notice, and the reveal button is hidden.
            if (StringUtils.isBlank(swTokenField.getText())) {
                setPasswordVisibility(true);
                passwordField.setDisable(true);
                passwordTextField.setDisable(true);
                showPasswordButton.setVisible(false);
                passwordTextField.setText("kein Softwaretoken verknüpft");
            } else {
                setPasswordVisibility(false);
                passwordField.setDisable(false);
                passwordTextField.setDisable(false);
                showPasswordButton.setVisible(true);
                // Prefill the PIN from the stored configuration.
                passwordField.setText(mailboxConfiguration.getPassword());
            }

            // Each listener checks only its own field plus the token path, unlike the initial
            // check above, which accepted text in either field.
            passwordField.textProperty().addListener((observable, oldValue, newValue) ->
                    swLoginButton.setDisable(StringUtils.isBlank(newValue)
                            || StringUtils.isBlank(swTokenField.getText())));
            passwordTextField.textProperty().addListener((observable, oldValue, newValue) ->
                    swLoginButton.setDisable(StringUtils.isBlank(newValue)
                            || StringUtils.isBlank(swTokenField.getText())));

            if (savePinCheckBox != null) {
                if (reauthentication) {
                    // Hide the checkbox during re-authentication
                    savePinCheckBox.setVisible(false);
                } else {
                    // Ticking the box requires accepting a warning; declining unticks it again.
                    // The untick fires this listener with false, which does nothing, so there is
                    // no loop.
                    savePinCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        if (Boolean.TRUE.equals(newValue)) {
                            boolean accepted = securityWarningDialogs.showWarningDialog(
                                    "warning.title.pin",
                                    "warning.pin.text"
                            );
                            if (!accepted) {
                                savePinCheckBox.setSelected(false);
                            }
                        }
                    });
                }
            }

            // Focus is requested through runLater so it is applied after the current layout pass,
            // and only when the PIN field is usable.
            if (passwordField != null && !passwordField.isDisabled()) {
                Platform.runLater(passwordField::requestFocus);
            }
        }
    }

    @FXML
    void loginWithHwToken(ActionEvent event) {
        // The hardware login runs synchronously inside this handler. Controls are disabled and the
        // spinner is shown until the finally block below.
        disableUiControls(true);
        loginSpinner.setVisible(true);
        errorLogin.setVisible(false);

        // The beA SSL context is set before the mailbox is created and the login starts.
        new SSLContextService().setBeaSSLContext();
        BeaMailbox beaMailbox = new BeaMailbox(mailboxConfiguration);
        Login login;
        try {
            login = beaMailbox.loginWithHwToken(new Stage());
            List<String> postboxSafeIds = beaMailbox.getUserPostboxSafeIds();
            UserValidationResult userValidationResult = FydloxUtility.validateLoggedInBeaUser(
                    login, mailboxConfiguration, postboxSafeIds
            );
            // Each rejection shows its own dialog or error text, clears the login and returns.
            // UPDATE_REQUIRED throws instead, and the catch below turns it into the generic
            // errorLogin message.
            if (!userValidationResult.isValid()) {
                if (userValidationResult.getLoginError() == LoginError.NOT_MAIN_USER) {
                    errorDialogs.showErrorDialogDialog("not.main.user.title", "not.main.user.message");
                } else if (userValidationResult.getLoginError() == LoginError.SAFE_ID_MISMATCH) {
                    errorDialogs.showErrorDialogDialog("bea.safe.id.mismatch.title", "bea.safe.id.mismatch.message");
                } else if (userValidationResult.getLoginError() == LoginError.SUBSCRIPTION_EXPIRED) {
                    errorDialogs.showErrorDialogDialog("subscription.expired.title", "subscription.expired.message");
                } else if (userValidationResult.getLoginError() == LoginError.UPDATE_REQUIRED) {
                    throw new RuntimeException("Update required");
                } else if (userValidationResult.getLoginError() == LoginError.UNKNOWN_ERROR) {
                    LOGGER.error("User could not be verified");
                    setLoginErrorText("verification.error");
                }
                mailboxConfiguration.setLogin(null);
                return;
            }
        } catch (Exception e) {
            LOGGER.error("error while retrieving messages", e);
            mailboxConfiguration.setLogin(null);
            errorLogin.setVisible(true);
            return;
        } finally {
            disableUiControls(false);
            loginSpinner.setVisible(false);
        }
        // This is reached only after validation passes, so the configuration holds a login only
        // for an accepted user.
        mailboxConfiguration.setLogin(login);
        this.loggedIn = true;
        this.getStageFromEvent(event).close();
        // The mailbox list is opened only on a first login of an already confirmed configuration.
        if (!reauthentication && mailboxConfiguration.isConfigurationConfirmed()) {
            settingsDialogs.showMailboxListDialog();
        }
        // The latch is released last, after the stage is closed and any mailbox list dialog has
        // returned.
        countDownLatch.countDown();
    }

    @FXML
    void loginWithSwToken(Event event) {
        // The PIN is taken from whichever of the two fields is currently shown.
        if (this.isPasswordVisible()) {
            mailboxConfiguration.setCertificatePin(passwordTextField.getText());
        } else {
            mailboxConfiguration.setCertificatePin(passwordField.getText());
        }
        // The certificate path must name an existing regular file. A blank or missing path shows a
        // dialog and starts no login task.
        if (StringUtils.isBlank(mailboxConfiguration.getCertificateFilepath()) ||
                !new File(mailboxConfiguration.getCertificateFilepath()).isFile()) {
            errorDialogs.showErrorDialogDialog("certificate.not.found.title", "certificate.not.found.message");
            return;
        }
        this.loginWithoutHwToken(event);
    }

    @Override
    protected void onLoginSucceeded(Task task, Event event) {
        disableUiControls(false);
        loginSpinner.setVisible(false);
        // The value is the Login returned by the task from getTask.
        Login login = (Login) task.getValue();
        BeaMailbox beaMailbox = new BeaMailbox(mailboxConfiguration);
        LOGGER.info("Login Succeeded - getting postboxes");
        List<String> postboxSafeIds = beaMailbox.getUserPostboxSafeIds();

        UserValidationResult userValidationResult = FydloxUtility.validateLoggedInBeaUser(
                login, mailboxConfiguration, postboxSafeIds
        );
        if (!userValidationResult.isValid()) {
            if (userValidationResult.getLoginError() == LoginError.NOT_MAIN_USER) {
                errorDialogs.showErrorDialogDialog("not.main.user.title", "not.main.user.message");
            } else if (userValidationResult.getLoginError() == LoginError.SAFE_ID_MISMATCH) {
                errorDialogs.showErrorDialogDialog("bea.safe.id.mismatch.title", "bea.safe.id.mismatch.message");
            } else if (userValidationResult.getLoginError() == LoginError.SUBSCRIPTION_EXPIRED) {
                errorDialogs.showErrorDialogDialog("subscription.expired.title", "subscription.expired.message");
            } else if (userValidationResult.getLoginError() == LoginError.UPDATE_REQUIRED) {
                LOGGER.error("Update required");
                errorLogin.setVisible(true);
            } else if (userValidationResult.getLoginError() == LoginError.UNKNOWN_ERROR) {
                LOGGER.error("User could not be verified");
                setLoginErrorText("verification.error");
            }
            // login() already stored the login in the configuration, so a rejected user must be
            // cleared here. The dialog stays open and the latch is not counted down.
            mailboxConfiguration.setLogin(null);
        } else {
            this.loggedIn = true;
            // Save PIN to secure storage if checkbox is checked (only for initial login)
            if (!reauthentication) {
                // The PIN is saved, or cleared, only on an initial login; a re-authentication
                // leaves secure storage untouched.
                savePinToSecureStorage();
            }
            this.getStageFromEvent(event).close();
            if (!reauthentication && mailboxConfiguration.isConfigurationConfirmed()) {
                settingsDialogs.showMailboxListDialog();
            }
            countDownLatch.countDown();
        }
    }

    /**
     * If the box is unticked, any PIN saved for the contract is deleted so a stale one does not
     * remain. If it is ticked, the PIN is stored only when both contract id and PIN are non-blank,
     * and a storage failure is logged without failing the login.
     */
    private void savePinToSecureStorage() {
        String contractId = mailboxConfiguration.getContractId();
        String pin = mailboxConfiguration.getCertificatePin();

        if (!savePinCheckBox.isSelected()) {
            Optional<String> savedPin = SecureStorageService.create().retrievePin(contractId);
            if (savedPin.isPresent()) {
                SecureStorageService.create().deleteStoredCredentials(contractId);
            }
        } else if (StringUtils.isNotBlank(contractId) && StringUtils.isNotBlank(pin)) {
            try {
                SecureStorageService.create().storePin(contractId, pin);
                LOGGER.info("PIN saved to secure storage for contract {}", contractId);
            } catch (Exception e) {
                // Log but don't fail the login - secure storage is optional
                LOGGER.warn("Failed to save PIN to secure storage", e);
            }
        }
    }

    @Override
    protected void onLoginFailed(Task task) {
        disableUiControls(false);
        loginSpinner.setVisible(false);
        Throwable exception = task.getException();

        mailboxConfiguration.setLogin(null);
        // Both the exception and its direct cause are checked because getTask wraps checked
        // exceptions in RuntimeException, so a BeaFault from login() arrives as the cause. Order
        // matters: beA errors first, then KSW toolkit errors, which are reported as an invalid
        // PIN, then web service errors.
        if (exception instanceof BeaFault || exception instanceof BeaException
                || (exception.getCause()) instanceof BeaFault || (exception.getCause()) instanceof BeaException) {
            setLoginErrorText("login.error.bea");
        } else if (exception instanceof KSWToolkitException || (exception.getCause() instanceof KSWToolkitException)) {
            LOGGER.error("The pin is invalid", exception);
            // For an invalid PIN, the dedicated message replaces the generic login error.
            errorLogin.setVisible(false);
            errorInvalidPin.setVisible(true);
        } else if (exception instanceof WebServiceException || (exception.getCause() instanceof WebServiceException)) {
            LOGGER.error("The URL is unavailable", exception);
            setLoginErrorText("technical.error");
        } else {
            LOGGER.error("Unexpected login error", exception);
            setLoginErrorText("unknown.error");
        }
    }

    @Override
    protected Task getTask() {
        // call() cannot throw checked exceptions here, so any failure from login() is rethrown
        // wrapped in a RuntimeException for onLoginFailed to unwrap.
        return new Task<Login>() {
            @Override
            protected Login call() {
                try {
                    return login();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    /**
     * Sets the beA SSL context, then logs in with the configured certificate path and PIN. On
     * success it hides both error labels and stores the login in the configuration before
     * returning it. Any failure is logged and rethrown unchanged.
     */
    private Login login() throws Exception {

        try {
            new SSLContextService().setBeaSSLContext();
            BeaMailbox beaMailbox = new BeaMailbox(mailboxConfiguration);
            Login login = beaMailbox.loginWithSoftwareTokenAndPin(
                    mailboxConfiguration.getCertificateFilepath(),
                    mailboxConfiguration.getCertificatePin());
            errorInvalidPin.setVisible(false);
            errorLogin.setVisible(false);
            mailboxConfiguration.setLogin(login);
            return login;
        } catch (Exception ex) {
            LOGGER.error("Error during bea login", ex);
            throw ex;
        }
    }
}
