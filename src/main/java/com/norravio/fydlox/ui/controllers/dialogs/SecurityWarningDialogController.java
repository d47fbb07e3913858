/*
 * Shows a warning title and text, given either as literal strings or as keys looked up in the
 * resource bundle, and records whether the user accepted or declined before its window closes.
 * Callers read isAccepted after the dialog has closed.
 */
package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.text.Text;

public class SecurityWarningDialogController extends BaseController {
    @FXML
    private Text warningTitle;
    @FXML
    private Text warningText;
    @FXML
    private Button acceptButton;

    private final String warningTitleString;
    private final String warningTextString;
    private final boolean arePropertiesResourceNames;
    /**
     * Defaults to false, so closing the window by any route other than the accept button counts as
     * declined.
     */
    private boolean accepted;

    public SecurityWarningDialogController(String warningTitleProperty, String warningMessageProperty, boolean arePropertiesResourceNames) {
        this.warningTitleString = warningTitleProperty;
        this.warningTextString = warningMessageProperty;
        this.arePropertiesResourceNames = arePropertiesResourceNames;
    }

    @FXML
    void initialize() {
        // When the flag is true, both strings are treated as keys. ResourceBundle.getString throws
        // MissingResourceException for a key that is absent.
        if (arePropertiesResourceNames) {
            warningTitle.setText(resources.getString(warningTitleString));
            warningText.setText(resources.getString(warningTextString));
        } else {
            warningTitle.setText(warningTitleString);
            warningText.setText(warningTextString);
        }

        // Initial focus goes to the accept button.
        requestInitialFocus(acceptButton);
    }

    @FXML
    private void accept(ActionEvent event) {
        accepted = true;
        getStageFromEvent(event).close();
    }

    @FXML
    private void decline(ActionEvent event) {
        accepted = false;
        getStageFromEvent(event).close();
    }

    public boolean isAccepted() {
        return accepted;
    }
}
