/*
 * Base class for login dialogs. It holds the shared FXML nodes, prepares the spinner and error
 * state, and runs a login as a JavaFX Task on its own thread. Subclasses supply the task through
 * getTask and handle its outcome in onLoginSucceeded and onLoginFailed. loginWithoutHwToken wires
 * these together: it disables the controls while the task runs and passes the original event on so
 * the success handler can find the stage.
 */
package com.norravio.fydlox.ui.controllers.login;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.ui.IconLoader;

import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * The type Login controller.
 */
abstract public class LoginController extends PasswordFieldController {

    @FXML
    protected Button hwLoginButton;
    @FXML
    protected Button swLoginButton;
    @FXML
    protected VBox pinContainer;
    @FXML
    protected VBox swContainer;
    @FXML
    protected HBox loginSpinner;
    @FXML
    protected Text errorInvalidPin;
    @FXML
    protected HBox errorLogin;
    @FXML
    protected Text closeButton;
    @FXML
    protected Text loginErrorText;
    @FXML
    protected ImageView errorLoginIcon;
    @FXML
    protected Text loginRow1;

    /**
     * Start initialize.
     *
     * @param mailboxConfiguration the mailbox configuration
     */
    protected void startInitialize(MailboxConfiguration mailboxConfiguration) {
        // Binding managed to visible means a hidden spinner or error row takes no layout space.
        loginSpinner.managedProperty().bind(loginSpinner.visibleProperty());
        errorLogin.managedProperty().bind(errorLogin.visibleProperty());

        this.errorInvalidPin.setVisible(false);
        this.errorLogin.setVisible(false);
        this.setDisplayName(this.loginRow1, "login.row1", mailboxConfiguration);

        // The error icon is optional in the view.
        if (this.errorLoginIcon != null) {
            this.errorLoginIcon.setImage(IconLoader.loadImage("/icons/error.svg", 16.0, 16.0));
        }
    }

    /**
     * Disable ui controls.
     *
     * @param disabled the disabled
     */
    protected void disableUiControls(boolean disabled) {
        // hwLoginButton and closeButtonControl may be absent, while the other nodes must be
        // injected.
        swLoginButton.setDisable(disabled);
        if (hwLoginButton != null) {
            hwLoginButton.setDisable(disabled);
        }
        pinContainer.setDisable(disabled);
        swContainer.setDisable(disabled);
        closeButton.setDisable(disabled);
        if (closeButtonControl != null) {
            closeButtonControl.setDisable(disabled);
        }
    }

    /**
     * Sets login error text.
     *
     * @param errorKey the error key
     */
    protected void setLoginErrorText(String errorKey) {
        // Showing a login error always hides the invalid-PIN text, so the two markers are never
        // shown together by this method.
        final String errorMessage = this.resources.getString(errorKey);
        this.loginErrorText.setText(errorMessage);
        this.errorLogin.setVisible(true);
        this.errorInvalidPin.setVisible(false);
    }

    /**
     * Login without hw token.
     *
     * @param event the event
     */
    protected void loginWithoutHwToken(Event event) {
        // Errors from a previous attempt are hidden before each new attempt.
        this.errorInvalidPin.setVisible(false);
        this.errorLogin.setVisible(false);

        Task task = getTask();
        // Controls are disabled only once the task reports running, and onLoginSucceeded or
        // onLoginFailed re-enables them.
        task.setOnRunning((e) -> {
            disableUiControls(true);
            loginSpinner.setVisible(true);
        });

        task.setOnFailed(e -> onLoginFailed(task));

        // The triggering event is captured here so the success handler can find and close the
        // dialog's stage.
        task.setOnSucceeded(e -> onLoginSucceeded(task, event));

        // Each attempt runs on its own new thread.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Gets task.
     *
     * @return the task
     */
    abstract protected Task getTask();

    /**
     * On login succeeded.
     *
     * @param task  the task
     * @param event the event
     */
    abstract protected void onLoginSucceeded(Task task, Event event);

    /**
     * On login failed.
     *
     * @param task the task
     */
    abstract protected void onLoginFailed(Task task);
}
