package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.SecurityWarningDialogController;

import java.io.IOException;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SecurityWarningDialogs class provides methods to show security warning dialogs.
 * <p>
 * These dialogs are modal.
 * They are used to warn the user about security-sensitive actions.
 *
 */
public class SecurityWarningDialogs extends BaseDialog{

    private static final Logger LOGGER = LogManager.getLogger(InfoDialogs.class);

    /**
     * Shows a security warning dialog with the specified title and message.
     *
     * @param titleKey   The localization key for the title.
     * @param messageKey The localization key for the message.
     * @return true if the user accepts the warning, false otherwise.
     */
    public boolean showWarningDialog(String titleKey, String messageKey) {
        // Both keys are checked before any stage is built; null or empty input fails fast.
        ObjectUtils.requireNonEmpty(titleKey, "Title must not be empty");
        ObjectUtils.requireNonEmpty(messageKey, "message must not be empty");

        Stage stage = createUndecoratedStage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);

        centralizeStageToParent(stage);

        String resourceName = "/fxml/dialogs/SecurityWarningDialog.fxml";
        // The controller is created outside the try so its accepted state can still be read after
        // the dialog closes.
        SecurityWarningDialogController securityWarningDialogController = new SecurityWarningDialogController(titleKey, messageKey, true);
        try {
            Parent parent = getParentPane(resourceName, securityWarningDialogController, stage);
            Scene scene = FydloxUtility.initializeScene(parent);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // Re-centred after the scene is set, when the stage has its real size.
            centralizeStageToParent(stage);
            // Blocks until the user closes the dialog, so isAccepted reflects the final choice.
            stage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Failed to show sending email dialog. ", e);
            throw new RuntimeException(e);
        }

        // Read only after showAndWait returns; reaching this line means the dialog loaded and
        // closed.
        return securityWarningDialogController.isAccepted();
    }
}
