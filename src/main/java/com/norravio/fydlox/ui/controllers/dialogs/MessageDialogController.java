package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.ui.controllers.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Controller class for the dialog displaying a message whose title and text are taken from the
 * resource bundle.
 *
 */
public class MessageDialogController extends BaseController {

	@FXML
	private Text messageTitle;

	@FXML
	private Text messageText;

	@FXML
	private Button okButton;

	private final String messageTitleKey;
	private final String messageTextKey;

	public MessageDialogController(String messageTitleKey, String messageTextKey) {
		super();
		this.messageTitleKey = messageTitleKey;
		this.messageTextKey = messageTextKey;
	}

	/**
	 * This method is invoked after loading the FXML file and inserts the values from the resource
	 * bundle.
	 */
	@FXML
	void initialize() {
		// Both keys must exist in the bundle; a missing key throws from getString.
		this.messageTitle.setText(resources.getString(messageTitleKey));
		this.messageText.setText(resources.getString(messageTextKey));
		// Focuses OK so Enter dismisses the dialog.
		requestInitialFocus(okButton);
	}

	/**
	 * This method is invoked when the user closes the dialog.
	 *
	 * @param event the event that is generated
	 */
	@FXML
	private void closeDialog(ActionEvent event) {
		Stage stage = getStageFromEvent(event);
		stage.close();
	}
}
