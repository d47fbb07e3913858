/*
 * Handles the wizard step where the user enters a SAFE-ID. A text listener trims each edit, and
 * only a value matching the expected format is stored in the configuration and styled as valid;
 * the next button follows the same format check. On forward navigation the ID is compared with the
 * account already signed in. For BEN this uses two remote lookups with the stored token, and for
 * other types the SAFE-ID in the login session key. The first mismatch shows a dialog and stays on
 * the page, while a second attempt proceeds; on BEN it first clears the stored credentials and
 * token.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.ben.authentication.UserLookup;
import com.norravio.fydlox.ben.authentication.dto.UserManagerLookupResult;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.dto.SafeLookupDto;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class SafeIdController extends BaseSetupController {

    // ******************************* fields **********************************
    @FXML
    BorderPane safeIdPane;

    @FXML
    TextField safeIdTextField;
    @FXML
    ImageView errorIcon;
    @FXML
    ImageView infoIcon;
    @FXML
    Text errorTextSafeId;

    @FXML
    HBox textFieldHBox;

    @FXML
    Text safeIdTitle;
    @FXML
    Text safeIdRow;
    @FXML
    Tooltip safeIdToolTipText;


    /**
     * Static, so the last entered value is shared by every instance of this controller; initialize
     * overwrites it with the configuration's SAFE-ID each time the view loads.
     */
    private static String enteredSafeId;
    MailboxConfiguration mailboxConfiguration;
    /**
     * Lets each warning appear only once: the first failed check sets it and returns, and a
     * repeated forward press with it set proceeds. Typing a new valid-format ID clears it, and an
     * already saved SAFE-ID presets it, which suppresses the warnings for a locked field.
     */
    private boolean alreadyShowedWarning;
    ErrorDialogs errorDialogs = new ErrorDialogs();


    public SafeIdController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    @FXML
    void initialize() {
        // The middle segment of the hint depends on the mailbox type: BEA gets one value, and
        // every other type, including null, gets the other.
        final String promptText = String.format(
                "DE.%s.xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.xxxx", mailboxConfiguration.getMailboxType()==MailboxType.BEA?"BRAK":"BEN_PROD");
        bindButtonsManagedProperties();
        alreadyShowedWarning = false;
        enteredSafeId = mailboxConfiguration.getSafeId();

        setToolTipData(safeIdToolTipText, mailboxConfiguration.getMailboxType());

        if (errorIcon != null) {
            Image image = IconLoader.loadImage("/icons/error.svg", 20.0, 20.0);
            errorIcon.setImage(image);
        }

        if (infoIcon != null) {
            infoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16.0, 16.0));
        }
        if (safeIdTextField != null) {
            safeIdTextField.setPromptText(promptText);

            setMailboxType(safeIdTitle, "safe.id.title", mailboxConfiguration.getMailboxType());
            setMailboxType(safeIdRow, "safe.id.row1", mailboxConfiguration.getMailboxType());

            safeIdTextField.setText(enteredSafeId);
            errorIcon.managedProperty().bind(errorIcon.visibleProperty());

            // A configuration flagged as invalid opens with the error styling already applied to
            // the field.
            if (!mailboxConfiguration.isSafeIdValid()) {
                setStyleTextFieldValidation(false, textFieldHBox, errorIcon, errorTextSafeId);
            }

            // Text that fails the format check leaves the previous valid ID in the configuration
            // and does not restyle the field, but the next button is recomputed on every change.
            safeIdTextField.textProperty().addListener((observable, oldValue, newValue) -> {
                enteredSafeId = StringUtils.trim(newValue);
                if (isSafeIdValidFormat(enteredSafeId)) {
                    mailboxConfiguration.setSafeId(enteredSafeId);
                    mailboxConfiguration.setSafeIdValid(true);
                    setStyleTextFieldValidation(true, textFieldHBox, errorIcon, errorTextSafeId);
                    alreadyShowedWarning = false;
                }
                enableNextButtonIfRequired();
            });

            // An already saved SAFE-ID can no longer be edited, and the field then does not
            // request focus.
            if (mailboxConfiguration.isSafeIdSaved()) {
                safeIdTextField.setEditable(false);
                alreadyShowedWarning = true;
            }

            if (safeIdTextField.isEditable()) {
                // The focus request is queued on the FX thread and so runs after initialize has
                // returned.
                Platform.runLater(safeIdTextField::requestFocus);
            }
        }
        setCurrentIndicator(secondCircle);
        hideFinishAndLoginButtons();
        enableNextButtonIfRequired();
    }

    /**
     * Fills the generic tooltip's placeholder with the BEA- or BEN-specific text; for any other
     * type, or without a tooltip in the view, the tooltip text is left untouched.
     */
    private void setToolTipData(Tooltip safeIdToolTipText, MailboxType mailboxType) {
        if (safeIdToolTipText != null) {
            String safeIdToolTip = resources.getString("safe.id.tooltip");
            if (MailboxType.BEA.equals(mailboxType)) {
                String beaSafeIdToolTip = resources.getString("bea.safe.id.tooltip");
                String formattedText = MessageFormat.format(safeIdToolTip, beaSafeIdToolTip);
                safeIdToolTipText.setText(formattedText);
            } else if (MailboxType.BEN.equals(mailboxType)) {
                String benSafeIdToolTip = resources.getString("ben.safe.id.tooltip");
                String formattedText = MessageFormat.format(safeIdToolTip, benSafeIdToolTip);
                safeIdToolTipText.setText(formattedText);
            }
        }
    }

    @FXML
    void navigateForward(Event event) {
        // The flag is set before any check, so it stays true even when a dialog below keeps the
        // user on this page.
        mailboxConfiguration.setSafeIdValid(true);
        if (mailboxConfiguration.getMailboxType() == MailboxType.BEN) {
            // The BEN checks run only when a token string exists; without one the step goes
            // straight to certificate linking.
            if (mailboxConfiguration.getBenTokenString() != null) {
                SafeLookupDto safeLookupDto = UserLookup.lookupUser(mailboxConfiguration.getSafeId(), mailboxConfiguration.getBenTokenString());

                // A null lookup means the SAFE-ID was not found. On a repeated press the token,
                // credentials and login are cleared, and the match check below still runs with
                // those cleared values.
                if (null == safeLookupDto) {
                    if (!alreadyShowedWarning) {
                        errorDialogs.showErrorDialogDialog("safe.id.not.found.title", "safe.id.not.found.message");
                        alreadyShowedWarning = true;
                        return;
                    } else {
                        mailboxConfiguration.setBenToken(null);
                        mailboxConfiguration.setBenTokenString(null);
                        mailboxConfiguration.setUsername(null);
                        mailboxConfiguration.setPassword(null);
                        mailboxConfiguration.setLogin(null);
                    }
                }
                UserManagerLookupResult lookupResult =
                        UserLookup.validateCurrentUserMatchesSafeId(
                                mailboxConfiguration.getSafeId(),
                                mailboxConfiguration.getUsername(),
                                mailboxConfiguration.getPassword(),
                                mailboxConfiguration.getBenToken(),
                                mailboxConfiguration.getBenTokenString()
                        );
                // Both BEN warnings share one flag, so once either dialog has been shown, the next
                // press skips both dialogs unless a new valid ID is typed in between.
                if (!lookupResult.isSafeIdMatch()) {
                    if (!alreadyShowedWarning) {
                        errorDialogs.showErrorDialogDialog("ben.safe.id.mismatch.title", "ben.safe.id.mismatch.message");
                        alreadyShowedWarning = true;
                        return;
                    } else {
                        mailboxConfiguration.setBenToken(null);
                        mailboxConfiguration.setBenTokenString(null);
                        mailboxConfiguration.setUsername(null);
                        mailboxConfiguration.setPassword(null);
                        mailboxConfiguration.setLogin(null);
                    }
                }
            }
            setupDialogs.navigateToBenCertificateLinking(mailboxConfiguration);
        } else {
            Login login = mailboxConfiguration.getLogin();
            // Each link of the chain is null-checked, so without a login session that holds a
            // SAFE-ID no comparison is made and the step continues.
            if (login != null && login.getLoginUserResponse() != null
                    && login.getLoginUserResponse().getSessionKey() != null
                    && login.getLoginUserResponse().getSessionKey().getSafeId() != null) {
                String safeIdFromLogin = login.getLoginUserResponse().getSessionKey().getSafeId();
                // Unlike the BEN path, proceeding after this warning leaves the login and
                // credentials untouched.
                if (!alreadyShowedWarning && !safeIdFromLogin.equals(mailboxConfiguration.getSafeId())) {
                    errorDialogs.showErrorDialogDialog("Eingegebene SAFE-ID passt nicht zum eingeloggten Nutzer",
                        "Die eingegebene SAFE-ID " + mailboxConfiguration.getSafeId() +
                            " passt nicht zum eingeloggten Nutzer mit SAFE-ID " + safeIdFromLogin,
                        false);
                    alreadyShowedWarning = true;
                    return;
                }
            }
            setupDialogs.navigateToBeaCertificateLinking(mailboxConfiguration);
        }
    }


    @FXML
    @Override
    void navigateBack() {
        setupDialogs.navigateToLicenseCode(mailboxConfiguration);
    }

    private void enableNextButtonIfRequired() {
        if (nextButton != null) {
            // Next stays disabled while the last trimmed input fails the format check, including
            // when it is null or blank.
            nextButton.setDisable(!isSafeIdValidFormat(enteredSafeId));
        }
    }


    public boolean isSafeIdValidFormat(String safeId) {
        if (StringUtils.isBlank(safeId)) {
            return false;
        }
        // The anchors make find() accept only a whole-string match of five dot-separated parts:
        // two capital letters, a segment of word characters, hyphens or pipes, a hex group shaped
        // 8-4-4-4-12, and four word characters. For example
        // "DE.ABC_1.0123abcd-0000-1111-2222-333344445555.ab12" passes, while the same string
        // starting with lowercase "de" fails.
        String pattern = "^[A-Z]{2}\\.[-|\\w]+\\.[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}\\.\\w{4}$";
        return Pattern.compile(pattern).matcher(safeId).find();
    }


}
