/*
 * Runs the first setup step, where a license code is entered and checked before the SAFE-ID step.
 * While the user types, each trimmed value is checked for form only. A well-formed code is stored
 * in the mailbox configuration; any other value replaces the configuration with an empty one. The
 * Next button follows that check. On Next, isLicenseCodeValid asks the license API about the code.
 * It then either marks the field as invalid and clears the contract fields, or swaps in a stored
 * or newly built configuration that is passed to the SAFE-ID pane.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.UserConstants;
import com.norravio.fydlox.common.dto.UserDto;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.SetupDialogs;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCodeController extends BaseSetupController {
    @FXML
    TextField licenseCodeTextField;

    @FXML
    Text errorTextLicenseCode;

    @FXML
    ImageView errorIcon;

    @FXML
    ImageView infoIcon;

    @FXML
    HBox textFieldHBox;

    @FXML
    Text archivingText;

    ErrorDialogs errorDialogs = new ErrorDialogs();

    private static final Logger LOGGER = LogManager.getLogger(LicenseCodeController.class);
    private MailboxConfiguration mailboxConfiguration;

    /**
     * The configuration field is reassigned later by the text listener and by validation, so the
     * object passed in here is not always the one handed on.
     */
    public LicenseCodeController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    /**
     * The Next state is set first from the stored code, so a configuration that already holds a
     * well-formed code opens with Next enabled.
     */
    @FXML
    public void initialize() {
        bindButtonsManagedProperties();
        enableNextButtonIfRequired();
        if (errorIcon != null) {
            Image image = IconLoader.loadImage("/icons/error.svg", 20, 20);
            errorIcon.setImage(image);
        }

        if(infoIcon != null) {
            infoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16, 16));
        }

        if (licenseCodeTextField != null) {
            licenseCodeTextField.setText(mailboxConfiguration.getLicenseCode());
            // Focus is requested in a later run of the FX thread rather than right away.
            Platform.runLater(licenseCodeTextField::requestFocus);
            licenseCodeTextField.textProperty().addListener((observable, oldValue, newValue) -> {
                // Whitespace is trimmed before the check, so " ABCDE-12345 " is stored as
                // "ABCDE-12345".
                final String licenseCode = StringUtils.trim(newValue);
                if (isLicenseCodeValidForm(licenseCode)) {
                    mailboxConfiguration.setLicenseCode(licenseCode);
                } else {
                    // Any badly formed input drops every value loaded earlier, including the safe
                    // ID and contract ID, not just the code.
                    mailboxConfiguration = new MailboxConfiguration();
                }
                enableNextButtonIfRequired();
            });
        }

        // This is the first step, so the first progress circle is marked and Back is hidden.
        setCurrentIndicator(firstCircle);
        if (backButton != null) {
            backButton.setVisible(false);
        }
        hideFinishAndLoginButtons();
    }

    private void enableNextButtonIfRequired() {
        if (nextButton != null) {
            // Next stays disabled while the stored code is null, blank or badly formed.
            nextButton.setDisable(!isLicenseCodeValidForm(mailboxConfiguration.getLicenseCode()));
        }
    }

    /**
     * On failure, validation has already styled the field as invalid and the user stays on this
     * screen.
     */
    @Override
    @FXML
    protected void navigateForward(final ActionEvent event) {
        if (!isLicenseCodeValid()) {
            return;
        }

        LOGGER.info("navigating to SAFE-ID dialog...");
        final SetupDialogs setupDialogs = new SetupDialogs();
        setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
    }

    private boolean isLicenseCodeValidForm(final String licenseCode) {
        if (StringUtils.isBlank(licenseCode))
            return false;

        // The pattern matches five characters of any kind, a hyphen, then five more: "ABCDE-12345"
        // passes, while "ABCD-12345" or "ABCDE12345" fail.
        final String regex = "^.{5}-.{5}$";
        return Pattern.matches(regex, licenseCode);
    }

    /**
     * Returns true only when the API reports a mailbox type for a status other than Inactive; the
     * configuration is replaced only on that path.
     */
    private boolean isLicenseCodeValid() {
        final String licenseCode = mailboxConfiguration.getLicenseCode();
        // Closing the client happens after the return value is chosen, so an IOException while
        // closing turns even a true result into false.
        try(final BillWerkApis billWerkApis = new BillWerkApis()) {
            // validation of license code if valid or not through api call
            UserDto userDto;
            try {
                // Any exception from the lookup is logged and handled like an unknown code.
                userDto = billWerkApis.getContractIdFromLicenseCode(licenseCode);
            } catch (Exception e) {
                LOGGER.error("reference number incorrect. ", e);
                userDto =null;
            }// contractId could not be retrieved. Hence license code not entered is invalid.
            // No user data means the code is rejected: the field shows the error state and the
            // mailbox type, safe ID and contract ID are cleared.
            if (userDto == null) {
                setStyleTextFieldValidation(false, textFieldHBox, errorIcon, errorTextLicenseCode);
                mailboxConfiguration.setSafeId("");
                mailboxConfiguration.setMailboxType(null);
                mailboxConfiguration.setSafeId("");
                mailboxConfiguration.setContractId("");
                return false;
            }else{
                // An inactive subscription also clears the contract fields and opens the
                // expired-subscription dialog.
                if (userDto.getStatus() == UserConstants.Status.Inactive) {
                    setStyleTextFieldValidation(false, textFieldHBox, errorIcon, errorTextLicenseCode);
                    mailboxConfiguration.setSafeId("");
                    mailboxConfiguration.setMailboxType(null);
                    mailboxConfiguration.setSafeId("");
                    mailboxConfiguration.setContractId("");
                    errorDialogs.showErrorDialogDialog("subscription.expired.title",
                            "subscription.expired.short.message");
                    return false;
                } else if(userDto.getMailboxType() != null){
                    // This call runs only when the API returned a mailbox type.
                    billWerkApis.checkContractValidityAndSafeId(userDto.getContractId());
                    LOGGER.debug("Called check validity");
                    setStyleTextFieldValidation(true, textFieldHBox, errorIcon, errorTextLicenseCode);
                    // A configuration already stored for this code is copied, so earlier settings
                    // such as folder names are kept.
                    if( FydloxUtility.isConfigurationPersistent(licenseCode)){
                        // A configuration for this license code is already stored, so reuse its details.
                        mailboxConfiguration = FydloxUtility.copyMailBoxConfiguration(licenseCode);
                        // The copied configuration may lack this flag; it is set to false so later
                        // reads do not get null.
                        if (mailboxConfiguration.getCurrentlyRetrievingMessage() == null)
                            mailboxConfiguration.setCurrentlyRetrievingMessage(false);
                        if(StringUtils.isNotBlank(userDto.getSafeId())){
                            mailboxConfiguration.setSafeIdSaved(true);
                        }
                    } else {
                        // For a new code, a fresh configuration is filled with the code, mailbox
                        // type, safe ID and contract ID from the API.
                        mailboxConfiguration = new MailboxConfiguration();
                        mailboxConfiguration.setLicenseCode(licenseCode);
                        mailboxConfiguration.setMailboxType(userDto.getMailboxType());
                        mailboxConfiguration.setSafeId(userDto.getSafeId());
                        mailboxConfiguration.setContractId(userDto.getContractId());
                        // The default folder name parts come from the app's comma-separated
                        // message format, so "a,b" gives ["a", "b"]; a non-blank safe ID from the
                        // API also marks it as saved.
                        mailboxConfiguration.setMessageFolderNames(Arrays.asList(AppConfig.getInstance().getMessageFormat().split(",")));                        if(StringUtils.isNotBlank(userDto.getSafeId())){
                        mailboxConfiguration.setSafeIdSaved(true);
                        }
                    }
                } else {
                    // A result with no mailbox type is rejected in the same way as an unknown
                    // code.
                    setStyleTextFieldValidation(false, textFieldHBox, errorIcon, errorTextLicenseCode);
                    mailboxConfiguration.setSafeId("");
                    mailboxConfiguration.setMailboxType(null);
                    mailboxConfiguration.setSafeId("");
                    mailboxConfiguration.setContractId("");
                    return false;
                }
            }
            return true;
        }catch (IOException e){
            // Failing to close the client is logged as a warning, and the code is treated as not
            // validated.
            LOGGER.warn("Failed to close BillWerkApis http client", e);
            return false;
        }
    }
}
