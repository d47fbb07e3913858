package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.controllers.BaseController;

import java.io.IOException;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Base for undecorated dialogs: loads FXML with a fixed controller, makes the root draggable and
 * tracks the last parent stage's geometry so children can be centred on it.
 */
public class BaseDialog {

  /**
   * Press offsets and parent geometry are static, so every dialog instance shares them; the last
   * press or parent drag anywhere wins.
   */
  protected static double x = 0;
  protected static double y = 0;
  protected static double parentX = 0;
  protected static double parentY = 0;
  protected static double parentHeight = 0;
  protected static double parentWidth = 0;

  /**
   * Moves the parent stage and records its new position and width, which centralizeStageToParent
   * reads for later children.
   */
  EventHandler<MouseEvent> parentDraggedEventHandler =
      (event -> {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow(); // moving stage
        // Subtracting the press offset keeps the grabbed point under the cursor, e.g. screen 500
        // minus offset 20 puts the stage at 500 - 20 = 480.
        parentX = event.getScreenX() - x;
        parentY = event.getScreenY() - y;

        stage.setX(parentX);
        stage.setY(parentY);

        parentWidth = stage.getWidth();
      });

  EventHandler<MouseEvent> defaultDraggedEventHandler =
      (event -> {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow(); // moving stage

        stage.setX(event.getScreenX() - x);
        stage.setY(event.getScreenY() - y);
      });

  protected Parent getParentFromFXMLLoader(
      String resourceName, BaseController baseDialogController) throws IOException {
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(resourceName));
    fxmlLoader.setResources(AppConfig.getInstance().getBundle());
    // Returning the same controller for every requested class means any nested FXML controller
    // also resolves to this instance.
    fxmlLoader.setControllerFactory(clazz -> baseDialogController);
    return fxmlLoader.load();
  }

  protected void handleMouseActionsOnParent(Stage stage, Parent root) {
    // Resets the stored mouse press offsets.
    x = 0;
    y = 0;

    root.setOnMousePressed(createMousePressedHandler());
    root.setOnMouseDragged(defaultDraggedEventHandler);
  }

  public Parent getParentPane(
      String resourceName, BaseController controller, Stage stage) throws IOException {
    Parent parent = getParentFromFXMLLoader(resourceName, controller);
    handleMouseActionsOnParent(stage, parent);
    parent.getStyleClass().add("dialog-borders");

    // Ensure proper focus after rendering
    ensureInitialFocus(parent);

    return parent;
  }

  /** Ensures that the initial focus is set correctly after the scene is displayed. */
  private void ensureInitialFocus(Parent parent) {
    // Focus can only be requested once the root is in a scene; runLater defers until after that
    // scene's own initial focus pass.
    parent
        .sceneProperty()
        .addListener(
            (observable, oldScene, newScene) -> {
              if (newScene != null) {
                Platform.runLater(
                    () -> {
                      Node focusOwner = newScene.getFocusOwner();
                      // A dialog whose close button took focus first is treated as having no
                      // useful focus, so Enter does not close it by accident.
                      if (focusOwner == null || isCloseButton(focusOwner)) {
                        Node initialFocus = findInitialFocus(parent);
                        if (initialFocus != null) {
                          initialFocus.requestFocus();
                        }
                      }
                    });
              }
            });
  }

  /**
   * Finds the first focusable element in a parent node. Prioritizes buttons with the CSS class
   * "primary-button" or default buttons.
   */
  private Node findInitialFocus(Parent parent) {
    // 1. First, look for the default button
    Set<Node> nodes = parent.lookupAll("*");
    for (Node node : nodes) {
      if (isFocusable(node) && node instanceof Button button && button.isDefaultButton()) {
        return node;
      }
    }

    // 2. Then look for buttons with the primary-button class
    nodes = parent.lookupAll(".primary-button");
    for (Node node : nodes) {
      if (isFocusable(node)) {
        return node;
      }
    }

    // Get all nodes for general search
    nodes = parent.lookupAll("*");

    // 3. First look for TextFields and other input fields
    for (Node node : nodes) {
      if (node instanceof TextInputControl && isFocusable(node)) {
        return node;
      }
    }

    // 4. Then any other focusable element (but not the close button)
    for (Node node : nodes) {
      if (isFocusable(node) && !isCloseButton(node)) {
        return node;
      }
    }

    // No focusable element found
    return null;
  }

  /**
   * Checks whether a node can be focused.
   *
   * @param node The node to check
   * @return true if the node can be focused, otherwise false
   */
  private boolean isFocusable(Node node) {
    // All four conditions are required; a hidden, unmanaged, disabled or non-traversable node is
    // skipped.
    return node.isVisible()
        && node.isManaged()
        && node.isFocusTraversable()
        && !(node.isDisable());
  }

  /**
   * Checks whether a node is a close button.
   *
   * @param node The node to check
   * @return true if the node is a close button, otherwise false
   */
  private boolean isCloseButton(Node node) {
    return node.getStyleClass().contains("close-button-control");
  }

  public static Stage createUndecoratedStage() {
    Stage stage = new Stage();
    stage.initStyle(StageStyle.UNDECORATED);
    return stage;
  }

  public static boolean isDialogOpen(Stage stage) {
    if (stage != null) {
      return stage.isShowing();
    }
    return false;
  }

  public static void bringStageToFront(Stage stage) {
    if (stage != null) {
      stage.toFront();
    }
  }

  protected EventHandler<MouseEvent> createMousePressedHandler() {
    return event -> {
      x = event.getSceneX();
      y = event.getSceneY();
    };
  }

  public static void centralizeStageToParent(Stage childStage) {
    // Without a recorded parent position or size there is nothing to centre on, and the child
    // keeps its default placement.
    if (parentX == 0 && parentY == 0) return;
    if (parentWidth == 0 && parentHeight == 0) return;

    // Listeners track size changes during layout, placing the child centre on the parent centre,
    // e.g. parent at x 100 width 800 and child width 400 give x = 100 + 400 - 200 = 300.
    ChangeListener<Number> widthListener =
        (observable, oldValue, newValue) -> {
          double stageWidth = newValue.doubleValue();
          childStage.setX(parentX + (parentWidth / 2) - (stageWidth / 2));
        };
    ChangeListener<Number> heightListener =
        (observable, oldValue, newValue) -> {
          double stageHeight = newValue.doubleValue();
          childStage.setY(parentY + (parentHeight / 2) - (stageHeight / 2));
        };
    childStage.widthProperty().addListener(widthListener);
    childStage.heightProperty().addListener(heightListener);
    // Listeners are removed once shown, so later resizes do not snap the dialog back; this
    // replaces any earlier onShown handler.
    childStage.setOnShown(
        ev -> {
          childStage.widthProperty().removeListener(widthListener);
          childStage.heightProperty().removeListener(heightListener);
        });
  }

  public void markStageAsParent(Stage parentStage) {
    if (parentStage == null) {
      return;
    }

    // Restore the last known parent position.
    if (parentX != 0 && parentY != 0) {
      parentStage.setX(parentX);
      parentStage.setY(parentY);
    }

    // Assigned now for a stage that already has a scene, and again on show because the scene is
    // usually set later.
    assignParentDraggedEventHandler(parentStage);

    parentStage.setOnShown(
        event -> {
          // Height is only captured here, on show; dragging updates position and width but not
          // height.
          parentHeight = parentStage.getHeight();
          parentWidth = parentStage.getWidth();
          assignParentDraggedEventHandler(parentStage);
        });
  }

  private void assignParentDraggedEventHandler(Stage parentStage) {
    if (parentStage.getScene() != null && parentStage.getScene().getRoot() != null) {
      Parent root = parentStage.getScene().getRoot();
      root.setOnMouseDragged(parentDraggedEventHandler);
    }
  }
}
