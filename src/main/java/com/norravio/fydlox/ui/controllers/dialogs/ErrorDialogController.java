package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.controllers.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Controller class for the dialog displaying an error message.
 *
 */
public class ErrorDialogController extends BaseController {

	@FXML
	private Text errorTitle;

	@FXML
	private Text errorMessage;

	@FXML
	private TextField emailTextField;

	@FXML
	private Button sendReportButton;

	@FXML
	ImageView errorIcon;
	private final String errorTitleString;
	private final String errorMessageString;
	private final boolean arePropertiesResourceNames;

	/**
	 * When the flag is true, both strings are resource bundle keys; otherwise they are shown
	 * verbatim.
	 */
	public ErrorDialogController(String errorTitleProperty, String errorMessageProperty, boolean arePropertiesResourceNames) {
		super();
		this.errorTitleString = errorTitleProperty;
		this.errorMessageString = errorMessageProperty;
		this.arePropertiesResourceNames = arePropertiesResourceNames;
	}

	/**
	 * This method is invoked after loading the FXML file and inserts the values from the resource
	 * bundle.
	 */
	@FXML
	void initialize() {

		// Each element is null-checked because the same controller serves FXML layouts that may
		// omit it.
		if(errorIcon != null) {
			final Image image = IconLoader.loadImage("/icons/error.svg", 40.0, 40.0);
			this.errorIcon.setImage(image);
		}

		if(this.errorTitle != null) {
			if (arePropertiesResourceNames) {
				this.errorTitle.setText(resources.getString(errorTitleString));
				// Assumes errorMessage exists whenever errorTitle does; only the title is
				// null-checked.
				this.errorMessage.setText(resources.getString(errorMessageString));
			} else {
				this.errorTitle.setText(errorTitleString);
				this.errorMessage.setText(errorMessageString);
			}
		}
		if (sendReportButton != null) {
			// Keeps the report button at its own width instead of matching the other buttons in
			// the bar.
			ButtonBar.setButtonUniformSize(sendReportButton, false);
			requestInitialFocus(sendReportButton);
		}
	}

	/**
	 * This method is invoked when the user closes the dialog.
	 *
	 * @param event the event that is generated
	 */
	@FXML
	void closeDialog(ActionEvent event) {
		Stage stage = this.getStageFromEvent(event);
		stage.close();
	}


	@FXML
	void sendErrorReport(ActionEvent event) {
		ErrorReportHelper.handleSendErrorReport(
			sendReportButton, emailTextField, resources);
	}


}
