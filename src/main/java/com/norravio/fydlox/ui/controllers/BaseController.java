package com.norravio.fydlox.ui.controllers;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Base controller with common UI functionality shared across all controllers.
 * Provides common methods for window management and UI interactions.
 */
public abstract class BaseController {

    /**
     * Released when the window closes so that any thread waiting on it can continue. It may be
     * null.
     */
    protected CountDownLatch countDownLatch;
    private static final int MAX_PATH_LENGTH = 45;
    private static final int PATH_THRESHOLD = 40;

    @FXML
    protected ResourceBundle resources;

    @FXML
    protected Button closeButtonControl;

    /**
     * Common close method - closes the window when close button is clicked.
     *
     * @param event Mouse event
     */
    @FXML
    protected void closeWindow(MouseEvent event) {
        // The latch is released before closing so that a waiting thread is unblocked even if the
        // close itself fails.
        setCountDownLatchToZero(countDownLatch);
        // Assumes the source is a Node in a scene whose window is a Stage; otherwise the cast
        // throws ClassCastException.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    /**
     * Common close action method - closes the window.
     *
     * @param event Action event
     */
    @FXML
    protected void closeWindowAction(ActionEvent event) {
        setCountDownLatchToZero(countDownLatch);
        Stage stage = getStageFromEvent(event);
        stage.close();
    }

    @FXML
    protected void closeWindowKey(KeyEvent event) {
        // Only Enter and Space close the window. Consuming the event stops it from also reaching
        // other handlers, and other keys pass through untouched.
        if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
            closeWindowAction(new ActionEvent(event.getSource(), event.getTarget()));
            event.consume();
        }
    }

    /**
     * Get stage from an event.
     *
     * @param event The event
     * @return The stage
     */
    protected Stage getStageFromEvent(Event event) {
        return (Stage) ((Node) event.getSource()).getScene().getWindow();
    }

    /**
     * Request initial focus on a node when the scene is ready.
     * Generic accessibility method for focusing on any node.
     *
     * @param node The node that should receive initial focus
     */
    protected void requestInitialFocus(Node node) {
        // Deferred so the node is attached and laid out first. The visibility and enabled checks
        // run at that later time, not at call time.
        Platform.runLater(() -> {
            if (node != null && node.isVisible() && node.isManaged()
                    && node.isFocusTraversable() && !node.isDisable()) {
                node.requestFocus();
            }
        });
    }

    protected void setStyleTextFieldValidation(Boolean valid, Node textField, ImageView erroIcon, Text erroText) {
        // Boolean is unboxed here, so a null valid throws NullPointerException.
        if (valid) {
            textField.getStyleClass().remove("text-field-invalid");
            textField.getStyleClass().add("text-field-valid");
            erroIcon.setVisible(false);
            erroText.setVisible(false);
        } else {
            textField.getStyleClass().remove("text-field-valid");
            textField.getStyleClass().add("text-field-invalid");
            erroIcon.setVisible(true);
            erroText.setVisible(true);
        }
    }

    protected File selectCertificate(MailboxConfiguration mailboxConfiguration, Stage parentStage) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Certificate");
        FileChooser.ExtensionFilter extFilter;
        // BEA mailboxes accept only .p12 files; all other types accept any file.
        if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
            extFilter = new FileChooser.ExtensionFilter("Certificate files (*.p12)", "*.p12");
        } else {
            extFilter = new FileChooser.ExtensionFilter("Certificate files all Extensions (*.*)", "*.*");
        }
        fileChooser.getExtensionFilters().add(extFilter);
        if (StringUtils.isNotBlank(mailboxConfiguration.getCertificateFilepath())) {
            File cert = new File(mailboxConfiguration.getCertificateFilepath());
            // The stored path's folder becomes the start directory only if it names an existing
            // file; otherwise the chooser's default applies.
            if (cert.isFile()) {
                fileChooser.setInitialDirectory(cert.getParentFile());
            }
        }
        // Returns null when the user cancels.
        return fileChooser.showOpenDialog(parentStage);
    }

    protected void setCountDownLatchToZero(CountDownLatch countDownLatch) {
        // Counts down to zero whatever the starting count. A null latch, or a latch already at
        // zero, does nothing.
        while (countDownLatch != null && countDownLatch.getCount() > 0) {
            countDownLatch.countDown();
        }
    }

    protected void setMailboxType(Text text, String resourceProperty, MailboxType mailboxType) {
        if (text != null) {
            // The resource pattern receives the mailbox type as {0}. A missing key throws
            // MissingResourceException.
            String messagePattern = resources.getString(resourceProperty);
            String formattedText = MessageFormat.format(messagePattern, mailboxType.getType());
            text.setText(formattedText);
        }
    }

    /**
     * Generic validation for path fields.
     * Shows error if path exceeds MAX length, warning if path reaches THRESHOLD length.
     *
     * @param newValue        The text value to validate
     * @param errorLabel      The error label to display messages
     * @return Returns if the path is valid
     */
    protected boolean validatePath(String newValue, Label errorLabel) {
        // An empty value returns false without touching the label, and a null value throws
        // NullPointerException. Lengths 1–39 hide the label, 40–45 warn but stay valid, and 46 or
        // more are invalid.
        if (newValue.isEmpty() || errorLabel == null) {
            return false;
        }
        errorLabel.setWrapText(true);
        if (newValue.length() > MAX_PATH_LENGTH) {
            // Show error for paths that exceed MAX length
            setErrorLabel(errorLabel, resources.getString("filePath.validation.error"), "error-text");
            return false;
        } else if (newValue.length() >= PATH_THRESHOLD) {
            // Show warning for paths reaching THRESHOLD length
            setErrorLabel(errorLabel, resources.getString("filePath.validation.warn"), "green-text");
        } else {
            hideLabel(errorLabel);
        }
        return true;
    }

    protected void hideLabel(Label errorLabel) {
        errorLabel.setVisible(false);
        // Unmanaged, so the hidden label takes up no layout space.
        errorLabel.setManaged(false);
    }

    protected void setErrorLabel(Label errorLabel, String message, String styleClass) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        // Removes every existing class whose name appears inside the new class name, such as an
        // earlier copy of it, so it is not added twice.
        errorLabel.getStyleClass().removeIf(styleClass::contains);
        errorLabel.getStyleClass().add(styleClass);
    }

}
