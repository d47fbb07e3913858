/*
 * Base JavaFX controller for the setup wizard steps. It holds the FXML-injected buttons and panes,
 * seven step-indicator circles, and a SetupDialogs instance that subclasses use for navigation.
 * Its FXML handlers are empty hooks that subclasses override. Its helpers null-check each node
 * because a given FXML layout may not declare every button.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.ui.controllers.BaseController;
import com.norravio.fydlox.ui.dialogs.SetupDialogs;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

public class BaseSetupController extends BaseController {

    @FXML
    protected Button nextButton;
    @FXML
    protected Button backButton;
    @FXML
    protected Button cancelButton;
    @FXML
    protected Button finishButton;
    @FXML
    protected BorderPane postBoxDataPane;
    @FXML
    protected VBox mainContent;
    @FXML
    protected HBox backButtonContainer;
    @FXML
    protected HBox indicators;
    @FXML
    protected HBox rightButtonsContainer;

    // Dots indicator
    @FXML
    Circle firstCircle;
    @FXML
    Circle secondCircle;
    @FXML
    Circle thirdCircle;
    @FXML
    Circle fourthCircle;
    @FXML
    Circle fifthCircle;
    @FXML
    Circle sixthCircle;
    @FXML
    Circle seventhCircle;

    // Additional buttons
    @FXML
    Button loginButton;

    /**
     * Created once per controller in the constructor; subclasses navigate between steps through
     * it, for example to the confirmation pane.
     */
    protected SetupDialogs setupDialogs;

    public BaseSetupController() {
        super();

        this.setupDialogs = new SetupDialogs();
    }

    @FXML
    void requestFocus() {
        postBoxDataPane.requestFocus();
    }

    /**
     * Makes Enter trigger the next button instead of the finish button, because a scene has only
     * one default button in effect.
     */
    protected void hideFinishAndLoginButtons() {
        if (loginButton != null) {
            loginButton.setVisible(false);
        }

        if (finishButton != null) {
            finishButton.setVisible(false);
            finishButton.setDefaultButton(false);
        }

        if (nextButton != null) {
            nextButton.setDefaultButton(true);
        }
    }

    /**
     * After binding, a hidden button also stops taking layout space in its container; setManaged
     * on these buttons would then throw, because the property is bound.
     */
    protected void bindButtonsManagedProperties() {
        if (loginButton != null) {
            loginButton.managedProperty().bind(loginButton.visibleProperty());
        }

        if (finishButton != null) {
            finishButton.managedProperty().bind(finishButton.visibleProperty());
        }

        if (nextButton != null) {
            nextButton.managedProperty().bind(nextButton.visibleProperty());
        }
    }


    /**
     * Defines action to be executed on click on link (went back).
     */
    @FXML
    void navigateBack() {
    }

    /**
     * Defines action to be executed on click on button (went forward).
     *
     * @param actionEvent the triggering event
     */
    @FXML
    void navigateForward(final ActionEvent actionEvent) {
    }

    /**
     * Defines action to be executed on click on button (loginToFetchIdentityData).
     *
     * @param actionEvent the triggering event
     */
    @FXML
    void loginToFetchIdentityData(final ActionEvent actionEvent) {
    }

    /**
     * Empty hook; a step that finishes the wizard overrides it, as ConfidentialMessagesController
     * does.
     */
    @FXML
    void finish(final ActionEvent actionEvent) {
    }

    @FXML
    void downloadFolderSelection(final ActionEvent actionEvent) {
    }

    /**
     * Set defined indicator as current
     */
    protected void setCurrentIndicator(final Circle currentIndicator) {
        // Clearing first removes every style class the circle had, including any default one, so
        // it is styled only by the current-indicator class; the circle must not be null.
        currentIndicator.getStyleClass().clear();
        currentIndicator.getStyleClass().add("dot-indicator-current");
    }

}
