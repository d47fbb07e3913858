package com.norravio.fydlox.ui.controllers.login;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.controllers.BaseController;

import java.text.MessageFormat;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps a masked PasswordField and a plain TextField in step so the password can be shown or
 * hidden; only one of the two is visible at a time.
 */
public class PasswordFieldController extends BaseController {

	private boolean passwordVisible = false;

	@FXML
	protected PasswordField passwordField;

	@FXML
	protected TextField passwordTextField;

	@FXML
	private ImageView eyeImage; // Show or hide password icon

	@FXML
	protected Tooltip visibilityTooltip;

	@FXML
	protected Button showPasswordButton;

	String visibilityOnTooltipText;

	String visibilityOffTooltipText;

	/**
	 * Toggles password visibility.
	 */
	@FXML
	void togglePassword() {
		// Tooltip texts are loaded lazily because resources may not be ready when the fields are
		// injected.
		initializePasswordVisibilityText();
		setPasswordVisibility(!isPasswordVisible());
	}


	/**
	 * Initializes the password visibility settings by setting texts and
	 * adjusting the visibility of the password fields.
	 */
	protected void initializePasswordVisibility() {
		initializePasswordVisibilityText();
		setPasswordVisibility(false);
	}

	/**
	 * Initializes the password visibility texts.
	 */
	private void initializePasswordVisibilityText() {
		// Only the "on" text is tested; both texts are always set together, so one check covers
		// both.
		if (StringUtils.isBlank(visibilityOnTooltipText)) {
			visibilityOnTooltipText = resources.getString("visibility.icon.show");
			visibilityOffTooltipText = resources.getString("visibility.icon.hide");
		}
	}

	/**
	 * Sets the visibility of the password field and updates the corresponding UI elements.
	 *
	 * @param makeVisible Whether the password should be visible.
	 */
	protected void setPasswordVisibility(boolean makeVisible) {
		if (makeVisible) {

			// The visible field's text is copied into the one about to appear, so typing done in
			// either field survives the toggle.
			String password = passwordField.getText();
			passwordTextField.setText(password);
			passwordTextField.setVisible(true);
			passwordField.setVisible(false);
			Image image = IconLoader.loadImage("/icons/eye.svg", 20, 20);
			visibilityTooltip.setText(visibilityOffTooltipText);
			eyeImage.setImage(image);
		} else {
			String password = passwordTextField.getText();
			passwordField.setText(password);
			passwordTextField.setVisible(false);
			passwordField.setVisible(true);
			Image image = IconLoader.loadImage("/icons/eye_off.svg", 20, 20);
			eyeImage.setImage(image);
			visibilityTooltip.setText(visibilityOnTooltipText);
		}
		// The flag is updated last, after both fields and the icon have been switched.
		passwordVisible = makeVisible;
	}


	/**
	 * Sets the display name in the provided text element.
	 *
	 * @param text                 The text element to update.
	 * @param resourceProperty     The resource property for the name message.
	 * @param mailboxConfiguration The mailbox configuration providing type and display name.
	 */
	protected void setDisplayName(Text text, String resourceProperty, MailboxConfiguration mailboxConfiguration) {
		if (text != null) {

			String messagePattern = resources.getString(resourceProperty);
			String type = mailboxConfiguration.getMailboxType().getType();

			// A null display name becomes "", and a non-blank one gets a " - " prefix, so the
			// message shows no stray separator when there is no name.
			String displayName = Objects.toString(FydloxUtility.getDisplayName(mailboxConfiguration), "");

			if (StringUtils.isNotBlank(displayName)) {
				displayName = " - "+displayName;
			}

			// The message pattern takes the mailbox type as {0} and the optional " - name" suffix
			// as {1}.
			String formattedText = MessageFormat.format(messagePattern, type, displayName);

			text.setText(formattedText);
		}
	}


	/**
	 * Indicates whether the password field is visible or hidden.
	 *
	 * @return {@code true} if the password is visible, {@code false} otherwise.
	 */
	protected boolean isPasswordVisible() {
		return passwordVisible;
	}
}
