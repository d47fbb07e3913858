/*
 * Shows a given password in a text field and closes the window from its button. Focus starts on
 * the OK button rather than on the password field.
 */
package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ShowConfidentialPasswordController extends BaseController {
    private final String password;

    @FXML
    private TextField passwordField;

    @FXML
    private Button okButton;

    public ShowConfidentialPasswordController(String password) {
        this.password = password;
    }

    @FXML
    void initialize() {
        passwordField.setText(password);
        requestInitialFocus(okButton);
    }

    @FXML
    private void closeDialog(ActionEvent event) {
        Stage stage = getStageFromEvent(event);
        stage.close();
    }
}
