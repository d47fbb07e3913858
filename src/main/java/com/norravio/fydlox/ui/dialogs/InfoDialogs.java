/*
 * Shows modal, transparent information dialogs that all share one controller passed in at
 * construction. Both show methods load their FXML against that controller and block until the
 * dialog closes. The sent-result methods forward to the same instance, so they act on whichever
 * view it was last bound to.
 */
package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.InfoDialogController;

import java.io.IOException;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfoDialogs extends BaseDialog {

  /**
   * Used as the FXML controller for every dialog this instance shows, through the controller
   * factory in BaseDialog.
   */
  private final InfoDialogController infoDialogController;
  private static final Logger LOGGER = LogManager.getLogger(InfoDialogs.class);

  public InfoDialogs(InfoDialogController infoDialogController) {
    this.infoDialogController = infoDialogController;
  }

  public void showSendingEmailDialog() {
    Stage stage = createUndecoratedStage();
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(Modality.APPLICATION_MODAL);
    // The centring listeners are attached before the scene is set, so they are in place when the
    // stage is first sized.
    centralizeStageToParent(stage);

    String resourceName = "/fxml/dialogs/InfoDialog.fxml";
    try {
      Parent parent = getParentPane(resourceName, infoDialogController, stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);
      stage.showAndWait();

      stage.toFront();
    } catch (IOException e) {
      LOGGER.error("Failed to show sending email dialog. ", e);
      throw new RuntimeException(e);
    }
  }

  public void showUpdateNecessaryDialog() {
    Stage stage = createUndecoratedStage();
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(Modality.APPLICATION_MODAL);

    String resourceName = "/fxml/dialogs/UpdateNecessaryDialog.fxml";
    try {
      Parent parent = getParentPane(resourceName, infoDialogController, stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);

      centralizeStageToParent(stage);
      stage.showAndWait();

      stage.toFront();
    } catch (IOException e) {
      LOGGER.error("Failed to show update necessary dialog. ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Delegates to the shared controller; no stage is created or shown here.
   */
  public void showSentSuccess() {
    this.infoDialogController.showSentSuccess();
  }

  public void showSentFailure() {
    this.infoDialogController.showSentFailure();
  }
}
