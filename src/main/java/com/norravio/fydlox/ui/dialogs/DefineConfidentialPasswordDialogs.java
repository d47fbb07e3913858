/*
 * Shows a modal, transparent, undecorated dialog for defining a confidential password. The dialog
 * is loaded from FXML with a fresh controller, and that controller is handed back once the dialog
 * closes. The stage is placed over the last recorded parent window through BaseDialog's shared
 * parent coordinates.
 */
package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.DefineConfidentialPasswordController;

import java.io.IOException;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefineConfidentialPasswordDialogs extends BaseDialog {
  private static final Logger LOGGER =
      LogManager.getLogger(DefineConfidentialPasswordDialogs.class);

  public DefineConfidentialPasswordController showDefineConfidentialPasswordDialog() {
    javafx.stage.Stage stage = createUndecoratedStage();
    // Replaces the undecorated style. Together with the transparent scene fill, this keeps every
    // area the root does not paint see-through.
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    centralizeStageToParent(stage);

    String resourceName = "/fxml/dialogs/DefineConfidentialPassword.fxml";

    DefineConfidentialPasswordController controller = new DefineConfidentialPasswordController();
    try {

      Parent parent = getParentPane(resourceName, controller, stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);

      centralizeStageToParent(stage);
      stage.showAndWait();
      // Reached only after showAndWait returns, so the caller receives the controller in its final
      // state.
      return controller;
    } catch (IOException e) {
      LOGGER.error("Failed to show define confidential password dialog. ", e);
      throw new RuntimeException(e);
    }
  }
}
