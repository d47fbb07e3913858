/*
 * Builds modal, transparent error and problem-report dialogs from FXML, each on a new undecorated
 * stage with its own controller. Every public method blocks in showAndWait until the user closes
 * the dialog. Each one also asks BaseDialog to centre the stage over the last recorded parent
 * window, which only happens when a nonzero parent position and size are stored. A failed FXML
 * load is logged and rethrown as an unchecked RuntimeException.
 */
package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.ErrorDialogController;
import com.norravio.fydlox.ui.controllers.dialogs.ReportProblemDialogController;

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

/** Util to create error dialogs.  */
public class ErrorDialogs extends BaseDialog {
  private static final Logger LOGGER = LogManager.getLogger(ErrorDialogs.class);

  /**
   * Shows error dialog with the given title and message
   *
   * @param errorTitle the title of the dialog
   * @param errorMessage the message of the dialog
   */
  public void showErrorDialogDialog(String errorTitle, String errorMessage) {
    // A null value throws NullPointerException and an empty string throws
    // IllegalArgumentException, both before any stage is created. A whitespace-only title passes.
    ObjectUtils.requireNonEmpty(errorTitle, "Title must not be empty");
    ObjectUtils.requireNonEmpty(errorMessage, "message must not be empty");

    Stage stage = createUndecoratedStage();
    // Registers listeners that recentre the stage as it gets its size. For example, parentX 100,
    // parentWidth 800 and a dialog width of 400 give x = 100 + 400 - 200 = 300.
    centralizeStageToParent(stage);
    // Overrides the undecorated style set by createUndecoratedStage. This must happen before the
    // stage is shown, as must initModality.
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(Modality.APPLICATION_MODAL);

    String resourceName = "/fxml/dialogs/ErrorDialog.fxml";
    try {
      // Passes true, so the title and message are treated as localization resource names, as the
      // three-argument overload documents.
      Parent parent =
          getParentPane(
              resourceName,
              new ErrorDialogController(errorTitle, errorMessage, true),
              stage);
      parent.getStyleClass().removeAll();
      // Gives the error dialog its own border style class.
      parent.getStyleClass().add("dialog-borders-error");

      Scene scene = FydloxUtility.initializeScene(parent);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);

      centralizeStageToParent(stage);
      stage.showAndWait();
      // Runs only after showAndWait returns, once the dialog has been closed.
      stage.toFront();
    } catch (IOException e) {
      LOGGER.error("Failed to show sending email dialog. ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Shows error dialog with the given title and message
   *
   * @param errorTitle the title of the dialog
   * @param errorMessage the message of the dialog
   * @param arePropertiesResourceNames specifies if the errorTitle and errorMessage parameter are
   *     resource names from the localization properties file
   */
  public void showErrorDialogDialog(
      String errorTitle, String errorMessage, boolean arePropertiesResourceNames) {
    ObjectUtils.requireNonEmpty(errorTitle, "Title must not be empty");
    ObjectUtils.requireNonEmpty(errorMessage, "message must not be empty");

    Stage stage = createUndecoratedStage();
    centralizeStageToParent(stage);
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(Modality.APPLICATION_MODAL);

    String resourceName = "/fxml/dialogs/ErrorDialog.fxml";
    try {
      // The caller's flag decides whether the title and message are resource keys or literal text.
      Parent parent =
          getParentPane(
              resourceName,
              new ErrorDialogController(errorTitle, errorMessage, arePropertiesResourceNames),
              stage);
      parent.getStyleClass().removeAll();
      parent.getStyleClass().add("dialog-borders-error");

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

  /** Shows the report problem dialog. */
  public void showReportProblemDialog() {
    Stage stage = createUndecoratedStage();
    centralizeStageToParent(stage);
    stage.initStyle(StageStyle.TRANSPARENT);
    stage.initModality(Modality.APPLICATION_MODAL);

    String resourceName = "/fxml/dialogs/ReportProblemDialog.fxml";
    try {
      // A new controller is made for each call, so no state carries over between reports.
      Parent parent = getParentPane(resourceName, new ReportProblemDialogController(), stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);

      centralizeStageToParent(stage);
      stage.showAndWait();
    } catch (IOException e) {
      LOGGER.error("Failed to show report problem dialog.", e);
      throw new RuntimeException(e);
    }
  }
}
