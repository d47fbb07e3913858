/*
 * Collects an email address and a problem description, then sends the sanitized recent log
 * together with them off the JavaFX thread, showing a spinner until there is a result or ten
 * seconds pass. A worker thread reads and sanitizes the log, tries the HTTP report first and falls
 * back to opening an email. A scheduled timeout task races the worker. A shared AtomicBoolean lets
 * only whichever finishes first update the UI. The send button is enabled only while both fields
 * hold non-blank text.
 */
package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.BaseController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportProblemDialogController extends BaseController {
    private static final Logger LOGGER = LogManager.getLogger(ReportProblemDialogController.class);

    @FXML
    private TextField emailTextField;

    @FXML
    private TextArea descriptionTextArea;

    @FXML
    private Button sendLogButton;

    @FXML
    private Text confirmationText;

    @FXML
    private Text errorText;

    @FXML
    private HBox sendingSpinner;

    @FXML
    void initialize() {
        // Disable send button when email or description is empty
        updateSendButtonState();
        // The listeners re-check the button on every edit of either field; the call just above
        // covers text already present when the dialog opens.
        emailTextField.textProperty().addListener((observable, oldValue, newValue) -> updateSendButtonState());
        descriptionTextArea.textProperty().addListener((observable, oldValue, newValue) -> updateSendButtonState());
    }

    /**
     * Whitespace-only input counts as blank, so an email of "   " keeps the button disabled.
     */
    private void updateSendButtonState() {
        sendLogButton.setDisable(
                emailTextField.getText().isBlank() || descriptionTextArea.getText().isBlank());
    }

    @FXML
    void closeDialog(ActionEvent event) {
        getStageFromEvent(event).close();
    }

    @FXML
    void sendLogFile(ActionEvent event) {
        // The button is disabled at once so a second click cannot start a parallel send. It is
        // re-enabled only through updateSendButtonState on failure or timeout, or when a field is
        // edited.
        sendLogButton.setDisable(true);
        // Hide any error left from a previous attempt.
        errorText.setVisible(false);
        errorText.setManaged(false);

        // Show spinner
        sendingSpinner.setVisible(true);
        sendingSpinner.setManaged(true);

        // The field values are read here on the FX thread, so the worker thread never reads the
        // controls.
        String email = emailTextField.getText().trim();
        String description = descriptionTextArea.getText().trim();

        // Whoever flips this flag first, the timeout or the worker, owns the UI update; the other
        // one leaves the UI alone.
        AtomicBoolean completed = new AtomicBoolean(false);

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // After 10 seconds without a result, this shows the error and re-enables the button. A
        // worker that finishes later then loses the compareAndSet and its outcome never reaches
        // the UI. The scheduler is shut down in both branches so its thread ends.
        ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
            if (completed.compareAndSet(false, true)) {
                Platform.runLater(() -> {
                    sendingSpinner.setVisible(false);
                    sendingSpinner.setManaged(false);
                    errorText.setVisible(true);
                    errorText.setManaged(true);
                    updateSendButtonState();
                });
            }
            scheduler.shutdown();
        }, 10, TimeUnit.SECONDS);

        // Log reading, sanitizing and sending all run on this plain thread so the dialog stays
        // responsive.
        new Thread(() -> {
            String logContent = ErrorReportHelper.readLogsForLastThreeWeeks();
            String sanitizedLog = ErrorReportHelper.sanitizeLogContent(logContent);

            boolean success = false;
            try {
                ErrorReportHelper.sendReportWithDescription(sanitizedLog, email, description);
                success = true;
            } catch (Exception e) {
                // An HTTP failure does not end the attempt; the email fallback is tried next, and
                // only if both fail does success stay false.
                LOGGER.error("Failed to send problem report via HTTP, falling back to e-mail.", e);
                try {
                    ErrorReportHelper.openFallbackEmailWithDescription(sanitizedLog, email, description);
                    success = true;
                } catch (Exception fe) {
                    LOGGER.error("Fallback e-mail also failed.", fe);
                }
            }

            // This is an effectively final copy, so the result can be captured by the runLater
            // lambda.
            boolean finalSuccess = success;
            if (completed.compareAndSet(false, true)) {
                // The timer is no longer needed. cancel(false) stops it if it has not started, and
                // shutting down here ends the scheduler thread without waiting ten seconds.
                timeoutTask.cancel(false);
                scheduler.shutdown();
                Platform.runLater(() -> {
                    sendingSpinner.setVisible(false);
                    sendingSpinner.setManaged(false);
                    // On success the button stays disabled and the confirmation is shown, until a
                    // field edit triggers the listeners again.
                    if (finalSuccess) {
                        confirmationText.setVisible(true);
                        confirmationText.setManaged(true);
                    } else {
                        errorText.setVisible(true);
                        errorText.setManaged(true);
                        updateSendButtonState();
                    }
                });
            }
        }).start();
    }
}
