package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Controller class for the dialog displaying an information message together with the
 * progress and outcome of a send operation.
 *
 */
public class InfoDialogController extends BaseController {

	@FXML
	Text sentSuccess;

	@FXML
	Text sentFailure;

	@FXML
	ProgressIndicator progressIndicator;

	@FXML
	private VBox errorReportSection;

	@FXML
	private TextField emailTextField;

	@FXML
	private Button sendReportButton;

	@FXML
	private Button okButton;

	@FXML
	private Button endButton;

	/**
	 * This method is invoked after loading the FXML file and inserts the values from the resource
	 * bundle.
	 */
	@FXML
	void initialize() {
		if (progressIndicator != null) {
			// Binding managed to visible lets hidden elements give up their layout space.
			progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
			sentSuccess.managedProperty().bind(sentSuccess.visibleProperty());
			sentFailure.managedProperty().bind(sentFailure.visibleProperty());
			progressIndicator.setVisible(true);
			sentSuccess.setVisible(false);
			sentFailure.setVisible(false);
			// Both focus requests run when both buttons exist; the later one for endButton is the
			// last request.
			requestInitialFocus(okButton);
		}
		requestInitialFocus(endButton);
	}

	public void showSentSuccess(){
		// Requires the progress layout; these fields are not null-checked here, unlike in
		// initialize.
		progressIndicator.setVisible(false);
		sentSuccess.setVisible(true);
		sentFailure.setVisible(false);

	}

	public void showSentFailure(){
		progressIndicator.setVisible(false);
		sentSuccess.setVisible(false);
		sentFailure.setVisible(true);
		// The report section and button are shown only after a failure.
		if (errorReportSection != null) {
			errorReportSection.setVisible(true);
			errorReportSection.setManaged(true);
		}
		if (sendReportButton != null) {
			sendReportButton.setVisible(true);
			sendReportButton.setManaged(true);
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

	/**
	 * This method is invoked when the user sends the error report.
	 *
	 * @param event the event that is generated
	 */
	@FXML
	void sendErrorReport(ActionEvent event) {
		ErrorReportHelper.handleSendErrorReport(
			sendReportButton, emailTextField, resources);
	}

	/**
	 * This method is invoked when the user terminates the application.
	 */
	@FXML
	void closeApp() {
		// Ends the JVM immediately without closing stages or running normal shutdown of the
		// application.
		System.exit(0);
	}
}
