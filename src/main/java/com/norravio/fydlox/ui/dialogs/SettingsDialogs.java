package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.settings.MailboxListController;
import com.norravio.fydlox.ui.controllers.settings.SettingsController;
import com.norravio.fydlox.ui.controllers.setup.ConfidentialMessagesController;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SettingsDialogs class provides methods to manage the display and navigation
 * of various settings-related dialogs and panes in the application.
 * <p>
 * It handles operations such as showing deletion dialogs, navigating to and from mailbox settings,
 * and opening the confidential messages configuration dialog.
 *
 */
public class SettingsDialogs extends BaseDialog {

    private final String mailboxListResourceName = "/fxml/settings/MailboxListPane.fxml";
    /**
     * Shared by all instances so the open-check and bring-to-front work across instances and from
     * the static methods.
     */
    private static Stage stage;
    private static final Logger LOGGER = LogManager.getLogger(SettingsDialogs.class);

    /**
     * Shows a deletion dialog for a mailbox.
     *
     * @param settingsController The controller for settings operations.
     */
    public void showDeletionDialog(SettingsController settingsController) {
        // A local stage that shadows the static field, so showing this dialog never replaces the
        // tracked mailbox list stage.
        Stage stage = BaseDialog.createUndecoratedStage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);

        centralizeStageToParent(stage);

        String resourceName = "/fxml/dialogs/DeletionDialog.fxml";
        try {
            // The settings controller is reused as the FXML controller, so the deletion dialog
            // acts on that controller's state.
            Parent parent = getParentPane(resourceName, settingsController, stage);
            Scene scene = FydloxUtility.initializeScene(parent);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // Blocks until the dialog closes; toFront then runs on a stage that is already hidden.
            stage.showAndWait();
            stage.toFront();
        } catch (IOException e) {
            LOGGER.error("Failed to show deletion dialog. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the mailbox list dialog, bringing it to front if already open.
     */
    public void showMailboxListDialog() {
        // Only one mailbox list window is kept; a second call focuses the existing one instead of
        // opening another.
        if (isSettingsDialogOpen()) {
            bringStageToFront();
            return;
        }
        stage = createUndecoratedStage();
        // Marked as parent so later modal dialogs centre on and belong to this window.
        markStageAsParent(stage);
        try {
            Parent parent = getParentPane(mailboxListResourceName, new MailboxListController(), stage);
            stage.setScene(FydloxUtility.initializeScene(parent));
            // show, not showAndWait, so the caller is not blocked while the list is open.
            stage.show();
            stage.toFront();
        } catch (IOException e) {
            LOGGER.error("Failed to show mailbox list dialog. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Navigates to the mailbox list dialog.
     *
     * @param stage The main stage.
     */
    public void navigateToMailboxList(Stage stage) {
        try {
            // Swaps only the scene root, keeping the same window, size and position.
            stage.getScene().setRoot(getParentPane(mailboxListResourceName, new MailboxListController(), stage));
            // Re-marked so dialogs opened from the new pane use this stage as parent.
            markStageAsParent(stage);
        } catch (IOException e) {
            LOGGER.error("Failed to navigate to mailbox list. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Navigates to the settings dialog for a specific mailbox configuration.
     *
     * @param stage             The main stage.
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToSettings(Stage stage, MailboxConfiguration mailboxConfiguration) {
        String settingsResourceNAME = "/fxml/settings/SettingsPane.fxml";
        try {
            // A fresh controller is built on every navigation, so no state from an earlier
            // settings pane carries over.
            stage.getScene().setRoot(getParentPane(settingsResourceNAME, new SettingsController(mailboxConfiguration, new ErrorDialogs()), stage));
            markStageAsParent(stage);
        } catch (IOException e) {
            LOGGER.error("Failed to navigate to settings. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the confidential messages configuration dialog for a specific mailbox.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void showConfidentialMessagesDialog(MailboxConfiguration mailboxConfiguration) {
        // Defaults to requiring the role check and archiving after update.
        showConfidentialMessagesDialog(mailboxConfiguration, true,true);
    }

    /**
     * Shows the confidential messages configuration dialog for a specific mailbox.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     * @param requireRoleCheckForDoNotArchive Whether to require role check for not archiving.
     * @param archiveAfterUpdate Whether the configuration should be archived after update.
     */
    public void showConfidentialMessagesDialog(MailboxConfiguration mailboxConfiguration, boolean requireRoleCheckForDoNotArchive, boolean archiveAfterUpdate) {
        Stage confidentialMessagesStage = createUndecoratedStage();

        confidentialMessagesStage.initModality(Modality.APPLICATION_MODAL);
        // Marked as parent so dialogs opened from within it centre on this stage; this replaces
        // the previously marked parent.
        markStageAsParent(confidentialMessagesStage);

        ConfidentialMessagesController controller = new ConfidentialMessagesController(mailboxConfiguration, requireRoleCheckForDoNotArchive, archiveAfterUpdate, false);
        // Set before loading so the controller can close its own stage.
        controller.setDialogStage(confidentialMessagesStage);

        try {
            Parent root = getParentPane("/fxml/setup/SetupBaseDialog.fxml", controller, confidentialMessagesStage);

            // Assumes the base FXML contains a VBox with id mainContent; a missing node gives a
            // NullPointerException.
            VBox mainContent = (VBox) root.lookup("#mainContent");
            mainContent.getChildren().clear();

            // The same controller serves both the base dialog and the inner content, so it sees
            // the fields of both FXML files.
            Parent contentPane = getParentFromFXMLLoader("/fxml/setup/ConfidentialMessages.fxml", controller);

            mainContent.getChildren().add(contentPane);

            confidentialMessagesStage.setScene(FydloxUtility.initializeScene(root));
            confidentialMessagesStage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Failed to show confidential messages dialog. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if the settings dialog is currently open.
     *
     * @return true if the settings dialog is open, false otherwise.
     */
    public static boolean isSettingsDialogOpen() {
        if (stage != null) {
            return stage.isShowing();
        }
        return false;
    }

    /**
     * Brings the settings dialog to the front if it is open.
     */
    public static void bringStageToFront() {
        if (stage != null) {
            stage.toFront();
        }
    }

    @Override
    protected EventHandler<MouseEvent> createMousePressedHandler() {
        // Records the press position in scene coordinates, used as the offset when the undecorated
        // window is dragged.
        return event -> {
            x = event.getSceneX();
            y = event.getSceneY();
        };
    }

    /**
     * Navigates to the settings dialog and optionally opens the archival status tab.
     *
     * @param stage                The main stage.
     * @param mailboxConfiguration The configuration of the mailbox.
     * @param openArchivalStatusTab Whether to open the archival status tab.
     */
    public void navigateToSettings(Stage stage, MailboxConfiguration mailboxConfiguration, boolean openArchivalStatusTab) {
        String settingsResourceNAME = "/fxml/settings/SettingsPane.fxml";
        try {
            stage.getScene().setRoot(getParentPane(settingsResourceNAME,
                    new SettingsController(mailboxConfiguration, new ErrorDialogs(), openArchivalStatusTab),
                    stage));
            markStageAsParent(stage);
        } catch (IOException e) {
            LOGGER.error("Failed to navigate to settings. ", e);
            throw new RuntimeException(e);
        }
    }

}
