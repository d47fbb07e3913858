/*
 * Runs the beN username/password login dialog in either mailbox mode or notary mode. In mailbox
 * mode the fields are filled from the configuration and the typed credentials are written back to
 * it. In notary mode the texts change, the save box is hidden and the credentials stay in this
 * controller. The button handler captures the input and calls the inherited loginWithoutHwToken,
 * which runs getTask's BenMailbox login on a new thread and routes the outcome to onLoginSucceeded
 * or onLoginFailed. On success the token is validated and parsed, the stage closes and the latch
 * counts down. Callers then read isLoggedIn, isNotary and getBenTokenString.
 */
package com.norravio.fydlox.ui.controllers.login;

import com.norravio.fydlox.ben.BenMailbox;
import com.norravio.fydlox.ben.authentication.TokenParser;
import com.norravio.fydlox.ben.authentication.dto.TokenParsingResult;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.LoginError;
import com.norravio.fydlox.common.dto.UserValidationResult;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.SecurityWarningDialogs;
import com.norravio.fydlox.ui.dialogs.SetupDialogs;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Ben login controller.
 */
public class BenLoginController extends LoginController {

    @FXML
    private TextField userNameTextField;
    @FXML
    private Text loginTitle;
    @FXML
    private Text loginRow2;
    @FXML
    HBox logoPane;
    @FXML
    HBox passwordFxml;
    @FXML
    CheckBox savePasswordCheckBox;
    private static final Logger LOGGER = LogManager.getLogger(BenLoginController.class);
    private MailboxConfiguration mailboxConfiguration;
    /**
     * Set to true only at the end of a fully validated login; no path sets it back to false.
     */
    private boolean loggedIn;
    /**
     * Taken from the parsed token, not from the notary mode flag.
     */
    private boolean notary;

    /**
     * Copies of the input taken at button press, read by login() on the background thread and used
     * for notary validation.
     */
    private String loginUsername;
    private String loginPassword;
    /**
     * Fixed at construction; chooses between mailbox and notary behaviour throughout.
     */
    private final boolean notaryAuthentication;

    ErrorDialogs errorDialogs = new ErrorDialogs();
    SecurityWarningDialogs securityWarningDialogs = new SecurityWarningDialogs();

    /**
     * Instantiates a new Ben login controller.
     *
     * @param mailboxConfiguration the mailbox configuration
     * @param countDownLatch       the count down latch
     */
    public BenLoginController(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
        // The two-argument form is mailbox mode.
        this(mailboxConfiguration, countDownLatch, false);
    }
    /**
     * Instantiates a new Ben Login controller with notary flag.
     *
     * @param mailboxConfiguration the mailbox configuration
     * @param countDownLatch       the count down latch
     * @param notaryAuthentication the notary authentication
     */
    public BenLoginController(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch, boolean notaryAuthentication) {
        this.mailboxConfiguration = mailboxConfiguration;
        this.countDownLatch = countDownLatch;
        this.notaryAuthentication = notaryAuthentication;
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
        if (passwordFxml != null) {
            Button button = (Button) passwordFxml.lookup("#showPasswordButton");
            ImageView imageView = (ImageView) button.getGraphic();
            Image image = IconLoader.loadImage("/icons/eye_off.svg", 20.0, 20.0);
            imageView.setImage(image);
        }
        // All field setup depends on errorInvalidPin having been injected, so a view without it
        // gets only the icons.
        if (errorInvalidPin != null) {
            if (notaryAuthentication) {
                loginTitle.setText(this.resources.getString("notary.login.title"));
                loginRow2.setText(this.resources.getString("notary.login.description"));
            }
            if (!notaryAuthentication){
                // A null username becomes an empty field, while the password is passed as it is.
                userNameTextField.setText(Objects.toString(mailboxConfiguration.getUsername(), ""));
                passwordField.setText(mailboxConfiguration.getPassword());
            }
            // Sets up the spinner and error layout, hides both error markers and fills loginRow1.
            startInitialize(mailboxConfiguration);
            // Login needs a non-blank username and at least one non-blank password field; for
            // example, user "a" with both password fields empty stays disabled.
            swLoginButton.setDisable(  StringUtils.isBlank(userNameTextField.getText()) ||
                     (StringUtils.isBlank(passwordField.getText()) &&
                    StringUtils.isBlank(passwordTextField.getText())));

            userNameTextField.textProperty().addListener((observable, oldValue, newValue) -> {
                swLoginButton.setDisable(StringUtils.isBlank(newValue) ||
                     (StringUtils.isBlank(passwordField.getText()) &&
                    StringUtils.isBlank(passwordTextField.getText())));
            });

            // The password listeners check only the changed field and the username, not the other
            // password field.
            passwordField.textProperty().addListener((observable, oldValue, newValue) -> {
                swLoginButton.setDisable(StringUtils.isBlank(newValue) || StringUtils.isBlank(userNameTextField.getText()));
            });

            passwordTextField.textProperty().addListener((observable, oldValue, newValue) -> {
                swLoginButton.setDisable(StringUtils.isBlank(newValue) || StringUtils.isBlank(userNameTextField.getText()));
            });

            if (savePasswordCheckBox != null) {
                // Hidden in notary mode, where the password is never saved, so no warning listener
                // is attached.
                if (notaryAuthentication) {
                    savePasswordCheckBox.setVisible(false);
                } else {
                // Only ticking shows the warning, and declining unticks the box again.
                savePasswordCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (Boolean.TRUE.equals(newValue)) {
                        boolean accepted = securityWarningDialogs.showWarningDialog(
                            "warning.title.password",
                            "warning.password.text");
                        if (!accepted) {
                            savePasswordCheckBox.setSelected(false);
                        }
                }
            });
                }
            // Focus is deferred to a later UI pass and goes to the username if it is blank,
            // otherwise to the password.
            Platform.runLater(() -> {
                if (StringUtils.isBlank(userNameTextField.getText())) {
                    userNameTextField.requestFocus();
                } else {
                    passwordField.requestFocus();
                }
            });

            }
        }
    }

    @FXML
    void loginWithHwToken(Event event) {
    }

    @FXML
    void loginWithUsernameAndPassword(Event event) {
        // The input is copied into fields here on the UI thread because login() later reads it
        // from a background thread.
        loginUsername = userNameTextField.getText();
        if (isPasswordVisible()) {
            loginPassword = passwordTextField.getText();
        } else {
            loginPassword = passwordField.getText();
        }

        // we need this only for the mailbox login.. 
        if (!notaryAuthentication) {
            // In mailbox mode the shared configuration now holds these credentials, and
            // saveBenPasswordToSecureStorage later reads the password back from it.
            this.mailboxConfiguration.setUsername(loginUsername);
            this.mailboxConfiguration.setPassword(loginPassword);
        }
        loginWithoutHwToken(event);
    }

    @Override
    protected void onLoginSucceeded(Task task, Event event) {
        // JavaFX runs Task success handlers on the application thread, so the controls are
        // re-enabled and the spinner hidden here.
        disableUiControls(false);
        loginSpinner.setVisible(false);

        // The value is the byte array returned by login().
        byte[] benToken = (byte[]) task.getValue();

        // Use the freshly entered credentials for notary authentication.. 
        MailboxConfiguration validationConfiguration = this.mailboxConfiguration;
        if (this.notaryAuthentication) {
            // In notary mode a copy built with toBuilder carries the typed credentials, so the
            // shared configuration keeps its own username and password.
            validationConfiguration = this.mailboxConfiguration.toBuilder()
                .username(this.loginUsername)
                .password(this.loginPassword)
                .build();
        }
        UserValidationResult validationResult = FydloxUtility.validateLoggedInBenUser(benToken, validationConfiguration);
        if (!validationResult.isValid()) {
            LoginError loginError = validationResult.getLoginError();
            // When no Safe-ID is saved, the dialog closes, the latch is released and setup moves
            // to the Safe-ID pane without setting loggedIn. Otherwise the token, token string and
            // password are cleared and the dialog stays open for another try.
            if (loginError == LoginError.SAFE_ID_MISMATCH) {
                this.errorDialogs.showErrorDialogDialog("ben.safe.id.mismatch.title", "ben.safe.id.mismatch.message");
                if (!this.mailboxConfiguration.isSafeIdSaved()){
                getStageFromEvent(event).close();
                countDownLatch.countDown();
                SetupDialogs setupDialogs = new SetupDialogs();
                setupDialogs.navigateToSafeIdPane(this.mailboxConfiguration);
                return;
                } else {
                this.mailboxConfiguration.setBenToken(null);
                this.mailboxConfiguration.setBenTokenString(null);
                this.mailboxConfiguration.setPassword(null);
                passwordField.setText(null);
                passwordTextField.setText(null);
                }
            } else if (loginError == LoginError.SUBSCRIPTION_EXPIRED) {
                this.errorDialogs.showErrorDialogDialog("subscription.expired.title", "subscription.expired.message");
            } else if (loginError == LoginError.UPDATE_REQUIRED) {
                // This case throws out of the handler, so the token clearing below does not run.
                throw new RuntimeException("Update required");
            } else if (loginError == LoginError.UNKNOWN_ERROR) {
                LOGGER.error("User could not be verified");
                this.setLoginErrorText("verification.error");
            }

            // Every failed check clears the beN token and returns before loggedIn is set and
            // before the latch is released, except for the Safe-ID pane path.
            this.mailboxConfiguration.setBenToken(null);
            return;
        }
        // The token is parsed only after validation has passed.
        final TokenParsingResult tokenParsingResult = TokenParser.parseBenToken(benToken);
        this.notary = tokenParsingResult.isNotary();
    
        this.loggedIn = true;
        getStageFromEvent(event).close();
        // The password is stored or removed only in mailbox mode, where the save box is shown.
        if (!notaryAuthentication) {
            saveBenPasswordToSecureStorage();
        }
        // The latch counts down last, after the stage is closed and storage is handled.
        countDownLatch.countDown();
    }

    /**
     * Is logged in boolean.
     *
     * @return the boolean
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Is notary boolean.
     *
     * @return the boolean
     */
    public boolean isNotary() {
        return this.notary;
    }

    /**
     * Gets ben token string.
     *
     * @return the ben token string
     */
    public String getBenTokenString() {
        return this.mailboxConfiguration.getBenTokenString();
    }

    /**
     * Uses the password held in the configuration, which is set at button press in mailbox mode.
     * Unticked, any saved password for the contract is removed, with no check on the contract id
     * and nothing caught. Ticked, the password is stored only when both values are non-blank, and
     * a failure is only logged.
     */
    private void saveBenPasswordToSecureStorage() {
        String contractId = mailboxConfiguration.getContractId();
        String password = mailboxConfiguration.getPassword();
        if(!savePasswordCheckBox.isSelected()){
            final Optional<String> savedPassword = SecureStorageService.create().retrieveBenPassword(contractId);
            if (savedPassword.isPresent()) {
                SecureStorageService.create().deleteBenPassword(contractId);
            }
        } else if (!StringUtils.isBlank(contractId) && !StringUtils.isBlank(password)) {
            try {
                SecureStorageService.create().storeBenPassword(contractId, password);
                LOGGER.info("Password saved to secure storage for contract {}", contractId);
            } catch (Exception e) {
                LOGGER.warn("Failed to save password to secure storage", e);
            }
        }
    }

    @Override
    protected void onLoginFailed(Task task) {
        // JavaFX also runs failure handlers on the application thread.
        disableUiControls(false);
        loginSpinner.setVisible(false);

        Throwable exception = task.getException();
        // Clear the old token.
        this.mailboxConfiguration.setBenToken(null);
        System.out.println("Error message " + exception.getMessage());

        // The error is classified by substrings of the exception message, and the first match
        // wins. A Base64 error shows the invalid-PIN text instead of the login error. A message
        // containing both "status 401" and "Connection timed out" shows internet.error.
        if (exception.getMessage().contains("Illegal base64 character")) {
            this.errorInvalidPin.setVisible(true);
            this.errorLogin.setVisible(false);
        } else if (exception.getMessage().contains("UnknownHostException") ||
            exception.getMessage().contains("Connection timed out")) {
            this.setLoginErrorText("internet.error");
            this.errorLogin.setVisible(true);
            this.errorInvalidPin.setVisible(false);
        } else if(exception.getMessage().contains("Safe Id does not match")){
            this.setLoginErrorText("ben.safe.id.mismatch.title");
            this.errorLogin.setVisible(true);
            this.errorInvalidPin.setVisible(false);
        }
        else if ( exception.getMessage().contains("status 401")) {
            this.setLoginErrorText("ben.login.failed");
            this.errorLogin.setVisible(true);
            this.errorInvalidPin.setVisible(false);
        } else {
            this.setLoginErrorText("unknown.error");
            this.errorLogin.setVisible(true);
            this.errorInvalidPin.setVisible(false);
        }
    }

    @Override
    protected Task getTask() {
        // The task's call() runs on the thread started by loginWithoutHwToken, not on the UI
        // thread.
        return new Task<byte[]>() {
            @Override
            protected byte[] call() {
                return login();
            }
        };
    }

    /**
     * A new BenMailbox is built from the current configuration on each attempt. Errors are logged
     * and rethrown so that the task fails and onLoginFailed runs.
     */
    private byte[] login() {
        try {
            final BenMailbox benMailbox = new BenMailbox(mailboxConfiguration);
            return benMailbox.loginWithUsernameAndPassword(loginUsername, loginPassword);
        } catch (Exception e) {
            LOGGER.error("Error occurred during Ben-Login.", e);
            throw e;
        }
    }
}
