package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.ShowConfidentialPasswordController;

import java.io.IOException;
import java.util.Objects;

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
 * The ShowConfidentialPasswordDialogs class provides methods to show dialogs that display
 * a confidential password to the user.
 * <p>
 * These dialogs are modal.
 *
 */
public class ShowConfidentialPasswordDialogs extends BaseDialog {

    private static final Logger LOGGER = LogManager.getLogger(ShowConfidentialPasswordDialogs.class);

    /**
     * Shows a modal dialog displaying a confidential password.
     *
     * @param password The confidential password to display.
     * @throws RuntimeException if the dialog fails to load.
     */
    public void showConfidentialPasswordDialog(String password) {
        // A null or empty password throws before any stage is created.
        ObjectUtils.requireNonEmpty(password, "Password must not be empty");

        Stage stage = createUndecoratedStage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);

        // Centred before the scene exists, then again once its size is known.
        centralizeStageToParent(stage);

        try {
            Parent parent = getParentPane("/fxml/dialogs/ShowConfidentialPassword.fxml",
                    new ShowConfidentialPasswordController(Objects.requireNonNull(password)),stage);
            Scene scene = FydloxUtility.initializeScene(parent);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            centralizeStageToParent(stage);
            // Blocks until the user closes the dialog.
            stage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Failed to show confidential password dialog. ", e);
            throw new RuntimeException(e);
        }
    }
}
