package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.MessageDialogController;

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
 * The MessageDialog class provides methods to show informational message dialogs.
 * <p>
 * These dialogs are modal.
 * <p>
 * They are used to provide information to the user about the application's state or actions.
 *
 */
public class MessageDialogs extends BaseDialog{

    private static final Logger LOGGER = LogManager.getLogger(MessageDialogs.class);

    /**
     * Shows a modal message dialog.
     *
     * @param titleKey   The localization key for the title to display.
     * @param messageKey The localization key for the message to display.
     */
    public void showMessageDialog(String titleKey, String messageKey) {
        // requireNonEmpty throws NullPointerException for null and IllegalArgumentException for an
        // empty key, so no stage is created for bad input.
        ObjectUtils.requireNonEmpty(titleKey, "Title must not be empty");
        ObjectUtils.requireNonEmpty(messageKey, "message must not be empty");

        Stage stage = createUndecoratedStage();
        // Style and modality must be set before the stage is first shown; JavaFX rejects these
        // calls afterwards.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);

        centralizeStageToParent(stage);

        String resourceName = "/fxml/dialogs/MessageDialog.fxml";
        try {
            Parent parent = getParentPane(resourceName, new MessageDialogController(titleKey, messageKey), stage);
            Scene scene = FydloxUtility.initializeScene(parent);
            // The transparent scene fill together with the transparent stage style lets rounded or
            // shaped FXML roots show without a rectangular background.
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // Centred a second time because the stage size is only known once the scene is set.
            centralizeStageToParent(stage);
            // Blocks the caller until the dialog closes.
            stage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Failed to show message dialog. ", e);
            // Load failures are rethrown unchecked, so callers get no silent no-op.
            throw new RuntimeException(e);
        }
    }
}
