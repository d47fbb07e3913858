package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.login.PasswordFieldController;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller class for the setup of the confidential password.
 *
 */
public class DefineConfidentialPasswordController extends PasswordFieldController {

	@FXML
	private Text confidentialPasswordDescription;

	@FXML
	private Button continueButton;

	@FXML
	private Text passwordValidationError;

	private boolean accepted;
	/**
	 * The whole password must consist only of these characters; at least one is required by the
	 * trailing plus.
	 */
	private static final String ALLOWED_PASSWORD_CHARACTERS = "[A-Za-z0-9!#$%&?/=]+";

	/**
	 * This method is invoked after loading the FXML file and inserts the values from the resource
	 * bundle.
	 */
	@FXML
	void initialize() {
		// Without a continue button the FXML lacks this dialog's controls, so no listeners or
		// validation are installed.
		if (continueButton == null) {
			return;
		}
		initializePasswordVisibility();
		// Deferred so focus is requested after the stage is shown; an immediate request can be
		// lost.
		Platform.runLater(passwordField::requestFocus);

		confidentialPasswordDescription.setText(resources.getString("confidential.password.description"));
		// Runs once up front so the continue button starts disabled for the initial empty field.
		updatePasswordValidation();
		// Both fields are observed because either may be the one being edited, depending on
		// visibility.
		this.passwordField.textProperty().addListener((observable, oldValue, newValue) -> updatePasswordValidation());
		this.passwordTextField.textProperty().addListener((observable, oldValue, newValue) -> updatePasswordValidation());
	}

	private void updatePasswordValidation() {
		String password = isPasswordVisible() ? passwordTextField.getText() : passwordField.getText();
		boolean blank = StringUtils.isBlank(password);
		boolean valid = isValidPassword(password);

		if (passwordValidationError != null) {
			// The error text stays hidden while the field is blank; only non-blank input with
			// disallowed characters shows it.
			passwordValidationError.setVisible(!blank && !valid);
			passwordValidationError.setManaged(!blank && !valid);
		}
		continueButton.setDisable(!valid);
	}

	private boolean isValidPassword(String password) {
		return StringUtils.isNotBlank(password) && password.matches(ALLOWED_PASSWORD_CHARACTERS);
	}




	/**
	 * This method is invoked when the user continues the setup; it accepts a valid password
	 * and closes the dialog.
	 *
	 * @param event the event that is generated
	 */
	@FXML
	void continueSetup(ActionEvent event) {
		String password = isPasswordVisible() ? passwordTextField.getText() : passwordField.getText();
		// Checked again here because the button state could lag behind the field; an invalid
		// password leaves the dialog open.
		if(!isValidPassword(password)){
			updatePasswordValidation();
			return;
		}
		this.accepted = true;
		Stage stage = getStageFromEvent(event);
		stage.close();
	}



	/**
	 * This method is invoked when the user clicks on "Cancel".
	 *
	 * @param event the event that is generated
	 */
	@FXML
	void cancel(ActionEvent event) {
		this.accepted = false;
		Stage stage = getStageFromEvent(event);
		stage.close();
	}

	public String getPassword() {
		// Reads whichever field is currently shown, matching what validation checked.
		return isPasswordVisible() ? passwordTextField.getText() : passwordField.getText();
	}

	public boolean isAccepted() {
		return accepted;
	}
}
