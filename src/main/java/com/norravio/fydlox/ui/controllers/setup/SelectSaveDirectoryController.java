/*
 * Runs the setup step where the user picks where downloaded messages are saved, then logs in to
 * the mailbox to fill in the owner's identity before moving to the next pane. initialize shows
 * either one folder picker or two, depending on whether both zipped and unzipped saving are
 * enabled, and the browse handlers copy each chosen path into the shared MailboxConfiguration.
 * validateAll then decides whether the next button is enabled. Going forward first sets the SSL
 * context for the mailbox type and then takes either the BEA or the BEN login path. Both paths
 * write names into the configuration and choose the next pane; the BEN path also checks the
 * certificate folder, and that check can replace the stored certificate path.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.bea.BeaMailbox;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.ben.authentication.UserLookup;
import com.norravio.fydlox.ben.authentication.dto.UserManagerLookupResult;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.dto.SafeLookupDto;
import com.norravio.fydlox.common.services.SSLContextService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;

import de.brak.bea.application.dto.rest.IdentityDTO;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectSaveDirectoryController extends BaseSetupController {

    public SelectSaveDirectoryController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
        this.benCertificateDirectoryService = new BenCertificateDirectoryService();
    }

    @FXML
    Tooltip tooltipText;
    @FXML
    CheckBox checkBoxField;

    @FXML
    Button nextButton;

    @FXML
    Label chooseDirectoryText;

    @FXML
    VBox singleFolderSelection;

    @FXML
    VBox dualFolderSelection;

    @FXML
    TextField singlefilePath;

    @FXML
    Label singlePathErrorLabel;

    @FXML
    TextField unzippedFolderPath;

    @FXML
    Label unzippedPathErrorLabel;

    @FXML
    TextField zipFilePath;

    @FXML
    Label zippedPathErrorLabel;

    @FXML
    ImageView downloadDirectoryIcon;

    protected static final Logger LOGGER = LogManager.getLogger(SelectSaveDirectoryController.class);

    BaseSetupController baseSetupController = new BaseSetupController();

    /**
     * Used by the certificate folder check to report permission, mismatch and missing-folder
     * errors.
     */
    ErrorDialogs errorDialogs = new ErrorDialogs();

    MailboxConfiguration mailboxConfiguration;

    BenCertificateDirectoryService benCertificateDirectoryService;

    @FXML
    void initialize() {
        //set download directory icon
        if (downloadDirectoryIcon != null) {
            Image image = IconLoader.loadImage(
                    "/icons/download_directory.svg",
                    120.0,
                    60.0
            );
            downloadDirectoryIcon.setImage(image);
        }

        //bind managed properties of the buttons
        bindButtonsManagedProperties();

        //set check box data
        if (checkBoxField != null) {
            // Archival of old messages is on by default, and the configuration is set to match so
            // it agrees with the box even if the user never clicks it.
            checkBoxField.setSelected(true);
            mailboxConfiguration.setOldMessageArchivalDesired(true);
        }
        // Check if both "Save Zipped" and "Save Unzipped" are true
        if (mailboxConfiguration.getSaveZipped() && mailboxConfiguration.getSaveUnzipped()) {
            if (singleFolderSelection != null && dualFolderSelection != null) {
                singleFolderSelection.setVisible(false);
                singleFolderSelection.setManaged(false);
                dualFolderSelection.setVisible(true);
                dualFolderSelection.setManaged(true);
            }
        } else {
            if (singleFolderSelection != null && dualFolderSelection != null) {
                singleFolderSelection.setVisible(true);
                singleFolderSelection.setManaged(true);
                dualFolderSelection.setVisible(false);
                dualFolderSelection.setManaged(false);
            }
        }

        //set tooltip data
        setToolTipData(tooltipText, mailboxConfiguration.getMailboxType());

        //hide finish and login buttons
        hideFinishAndLoginButtons();

        //set current indicator
        setCurrentIndicator(fifthCircle);

        // Add listeners to the text fields to validate each path on change
        if (singlefilePath != null && singleFolderSelection.isVisible()) {
            // Listeners are added only for the fields in the visible section, so this check
            // depends on the visibility having been set above.
            singlefilePath.textProperty().addListener((observable, oldValue, newValue) -> {
                validatePath(newValue, singlePathErrorLabel);
            });
        }
        if (unzippedFolderPath != null && dualFolderSelection.isVisible()) {
            unzippedFolderPath.textProperty().addListener((observable, oldValue, newValue) -> {
                validatePath(newValue, unzippedPathErrorLabel);
            });
        }
        if (zipFilePath != null && dualFolderSelection.isVisible()) {
            zipFilePath.textProperty().addListener((observable, oldValue, newValue) -> {
                validatePath(newValue, zippedPathErrorLabel);
            });
        }
    }

    /**
     * Fills the shared tooltip pattern with mailbox-specific text; for any type other than BEA or
     * BEN the tooltip text is left as it is.
     */
    private void setToolTipData(Tooltip tooltipText, MailboxType mailboxType) {
        if (tooltipText != null) {
            String tooltipPattern = resources.getString("checkbox.message.tooltip");
            if (MailboxType.BEA.equals(mailboxType)) {
                String beaCheckBox = resources.getString("bea.checkbox.message.tooltip");
                String formattedText = MessageFormat.format(tooltipPattern, beaCheckBox);
                tooltipText.setText(formattedText);
            } else if (MailboxType.BEN.equals(mailboxType)) {
                String benCheckBox = resources.getString("ben.checkbox.message.tooltip");
                String formattedText = MessageFormat.format(tooltipPattern, benCheckBox);
                tooltipText.setText(formattedText);
            }
        }
    }


    @FXML
    void checkBoxAction(ActionEvent actionEvent) {
        // Copies the box's current state into the configuration on every click.
        if (checkBoxField.isSelected()) {
            mailboxConfiguration.setOldMessageArchivalDesired(true);
        } else {
            mailboxConfiguration.setOldMessageArchivalDesired(false);
        }
    }

    @FXML
    void browseSingleFolderAction(ActionEvent actionEvent) {
        chooseDirectory(actionEvent, singlefilePath);
        // determine if we need to store saveZip value or saveUnzip value
        if (mailboxConfiguration.getSaveZipped()) {
            mailboxConfiguration.setSaveZipFilePath(singlefilePath.getText());
        } else {
            mailboxConfiguration.setSaveFilePath(singlefilePath.getText());
        }
        enableNextButton();
    }

    @FXML
    void browseUnzippedFolderAction(ActionEvent actionEvent) {
        // If the chosen folder is not writable, chooseDirectory throws, so the path is neither
        // stored nor validated.
        chooseDirectory(actionEvent, unzippedFolderPath);
        mailboxConfiguration.setSaveFilePath(unzippedFolderPath.getText());
        enableNextButton();
    }

    @FXML
    void browseZippedFileAction(ActionEvent actionEvent) {
        chooseDirectory(actionEvent, zipFilePath);
        mailboxConfiguration.setSaveZipFilePath(zipFilePath.getText());
        enableNextButton();
    }

    /**
     * Returns without changing the field when the dialog is cancelled. A non-writable folder
     * queues an error dialog and throws, so the field keeps its old value and the caller's later
     * steps do not run.
     */
    void chooseDirectory(Event event, TextField textField) {
        Stage stage = getStageFromEvent(event);

        DirectoryChooser directoryChooser = new DirectoryChooser();
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            // check if we can write to directory
            if (!Files.isWritable(selectedDirectory.toPath())) {
                // runLater schedules the dialog on the JavaFX thread for later, while the
                // exception is thrown right away.
                Platform.runLater(() -> {
                    ErrorDialogs errorDialogs = new ErrorDialogs();
                    errorDialogs.showErrorDialogDialog(
                            "permission.error.title",
                            "archive.folder.write.disallowed"
                    );
                });
                throw new RuntimeException("Access denied");
            }
            textField.setText(selectedDirectory.getPath());
        }
    }

    @FXML
    void navigateForward(Event event) {
        // Sets the SSL context for the chosen mailbox type before any login call; for a type other
        // than BEA or BEN nothing happens.
        SSLContextService sslContextService = new SSLContextService();
        if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
            sslContextService.setBeaSSLContext();
            handleBeaLoginToFetchIdentityData();
        } else if (MailboxType.BEN.equals(mailboxConfiguration.getMailboxType())) {
            sslContextService.setBeNSSLContext();
            handleBenLoginToFetchIdentityData();
        }
    }

    private void handleBenLoginToFetchIdentityData() {
        // Skips the login dialog when the stored BEN token still validates and a display name is
        // already known, and goes straight to the certificate check.
        if (FydloxUtility.validateLoggedInBenUser(mailboxConfiguration.getBenToken(), mailboxConfiguration).isValid() && !StringUtils.isBlank(FydloxUtility.getDisplayName(mailboxConfiguration))) {
            if (isCertificateFolderOrChildCorrect()) {
                setupDialogs.navigateToConfirmationPane(mailboxConfiguration);
            } else {
                setupDialogs.navigateToBenCertificateLinking(mailboxConfiguration);
            }
            return;
        }
        try {
            LoginDialogs loginDialogs = new LoginDialogs();
            // The latch is passed to the dialog but is not awaited in this method.
            loginDialogs.showAndWaitLoginDialog(mailboxConfiguration, new CountDownLatch(2));
            SafeLookupDto safeLookupDto = UserLookup.lookupUser(
                    mailboxConfiguration.getSafeId(),
                    mailboxConfiguration.getBenTokenString()
            );
            // A null lookup result marks the SAFE-ID invalid and sends the user back to enter it
            // again.
            if(safeLookupDto == null) {
                mailboxConfiguration.setSafeIdValid(false);
                setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
                return;
            }
            mailboxConfiguration.setSurname(safeLookupDto.getSurname());
            mailboxConfiguration.setFirstName(safeLookupDto.getGivenName());
            mailboxConfiguration.setTitle(safeLookupDto.getTitel());
            // The display name is built as given name, a space, then surname, so given name "A"
            // and surname "B" give "A B". The certificate check below matches folders against this
            // value.
            mailboxConfiguration.setDisplayName(safeLookupDto.getGivenName() + " " + safeLookupDto.getSurname());
            UserManagerLookupResult lookupResult = UserLookup.validateCurrentUserMatchesSafeId(
                    mailboxConfiguration.getSafeId(),
                    mailboxConfiguration.getUsername(),
                    mailboxConfiguration.getPassword(),
                    mailboxConfiguration.getBenToken(),
                    mailboxConfiguration.getBenTokenString()
            );
            // A mismatch also returns to the SAFE-ID pane, but here the SAFE-ID valid flag is not
            // changed.
            if(!lookupResult.isSafeIdMatch()) {
                setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
                return;
            }
            if(isCertificateFolderOrChildCorrect()){
                setupDialogs.navigateToConfirmationPane(mailboxConfiguration);
            } else{
                setupDialogs.navigateToBenCertificateLinking(mailboxConfiguration);
            }
        } catch (Exception e) {
            LOGGER.error("an exception occurred during login to fetch identity data.", e);
            mailboxConfiguration.setDisplayName("");
            mailboxConfiguration.setSurname("");
            mailboxConfiguration.setFirstName("");
        }
    }

    /**
     * Checks the certificate folder against the display name in three steps. First, if the folder
     * itself matches, it is accepted when readable. Second, if it does not match but has a valid
     * folder structure, it is taken to belong to someone else. Third, its subfolders are searched
     * for a match. Each false result comes with an error dialog. A readable matching subfolder
     * replaces the stored certificate path, so the display name must be set before this call.
     */
    public boolean isCertificateFolderOrChildCorrect() {
        File certificateFolder = new File(mailboxConfiguration.getCertificateFilepath());
        if (BenCertificateDirectoryService.doesDirectoryMatchNotary(certificateFolder, mailboxConfiguration.getDisplayName())) {
            if (BenCertificateDirectoryService.confirmReadPermissions(certificateFolder)) {
                return true;
            } else {
                errorDialogs.showErrorDialogDialog(
                        "permission.error.title",
                        "ben.certificate.read.disallowed");
                return false;
            }
        }
        // Reached only when the folder's own name check failed.
        if(BenCertificateDirectoryService.isDirectoryStructureValid(certificateFolder)) {
            errorDialogs.showErrorDialogDialog(
                    "Ausgewählter Ordner passt nicht zur SAFE-ID",
                    "Die eingegebene SAFE-ID gehört "  +mailboxConfiguration.getDisplayName() + ", aber der ausgewählte Ordner nicht.",
                    false);
            return false;
        }

        // Reached only when the folder neither matches nor has a valid structure, so a matching
        // subfolder is searched for.
        File childDirectory = BenCertificateDirectoryService.findSubdirectoryMatchingNotary(certificateFolder, mailboxConfiguration.getDisplayName());
        if (childDirectory == null) {
            // Handle the case where no subdirectory matching the notary is found
            errorDialogs.showErrorDialogDialog(
                    "ben.missing.certificate.title",
                    "ben.missing.certificate.message",
                    true);
            return false;
        }
        if (BenCertificateDirectoryService.confirmReadPermissions(childDirectory)) {
            // Set the certificate filepath if a matching subdirectory is found
            mailboxConfiguration.setCertificateFilepath(childDirectory.getPath());
            return true;
        } else {
            // Handle read permissions error
            errorDialogs.showErrorDialogDialog(
                    "permission.error.title",
                    "ben.certificate.read.disallowed");
            return false;
        }
    }


    private void handleBeaLoginToFetchIdentityData() {
        // Created before the shortcut check, but used only when identity data has to be fetched.
        BeaMailbox beaMailbox = new BeaMailbox(mailboxConfiguration);
        // Skips the login dialog when the stored login is still valid for this SAFE-ID and a
        // display name is already known.
        if (FydloxUtility.isBeaLoginValid(mailboxConfiguration.getSafeId(), mailboxConfiguration.getLogin()) && !StringUtils.isBlank(FydloxUtility.getDisplayName(mailboxConfiguration))) {
            setupDialogs.navigateToConfirmationPane(mailboxConfiguration);
        } else {
            try {
                LoginDialogs loginDialogs = new LoginDialogs();
                CountDownLatch countDownLatch = new CountDownLatch(1);
                loginDialogs.showAndWaitLoginDialog(mailboxConfiguration, countDownLatch);
                // Blocks this thread until the latch's single count is released.
                countDownLatch.await();

                LOGGER.info("");
                Login login = mailboxConfiguration.getLogin();
                // A missing login, or a response without a session key, ends the method with no
                // dialog and no navigation, so the user stays on this pane.
                if (login == null) return;
                //if scenario where second login fails
                if (login.getLoginUserResponse().getSessionKey() == null) return;

                else if (!StringUtils.equals(login.getLoginUserResponse().getSessionKey().getSafeId(), mailboxConfiguration.getSafeId())) {
                    ErrorDialogs errorDialogs = new ErrorDialogs();
                    errorDialogs.showErrorDialogDialog(
                            "bea.safe.id.mismatch.title",
                            "bea.safe.id.mismatch.message"
                    );
                    mailboxConfiguration.setSafeIdValid(false);
                    setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
                    return;
                }

                IdentityDTO identityDTO = beaMailbox.getIdentityFromSafeId(mailboxConfiguration.getSafeId(), login.getSessionId());
                mailboxConfiguration.setFirstName(identityDTO.getvCardVorname());
                mailboxConfiguration.setSurname(identityDTO.getvCardName());
                // Runs after first name and surname are set, because the display name is derived
                // from the configuration that now holds them.
                mailboxConfiguration.setDisplayName(FydloxUtility.getDisplayName(mailboxConfiguration));
                setupDialogs.navigateToConfirmationPane(mailboxConfiguration);
            } catch (Exception e) {
                LOGGER.error("Exception occurred: ", e);
                mailboxConfiguration.setDisplayName("");
                mailboxConfiguration.setSurname("");
                mailboxConfiguration.setFirstName("");
            }
        }
    }

    @Override
    @FXML
    void navigateBack() {
        setupDialogs.navigateToMessageSave(mailboxConfiguration);
    }

    private void enableNextButton() {
        if (nextButton != null) {
            // The button is disabled whenever validateAll reports a problem.
            nextButton.setDisable(!validateAll());
        }
    }

    /**
     * Validates only the section that is visible. With neither section visible it returns false,
     * which keeps the next button disabled.
     */
    private boolean validateAll() {
        // Check if single folder selection is visible and validate
        if (singleFolderSelection.isVisible()) {
            return validatePath(singlefilePath.textProperty().getValue(), singlePathErrorLabel);
        }

        // Check if dual folder selection is visible and validate both paths
        if (dualFolderSelection.isVisible()) {
            // Both paths are validated before the results are combined, so the zip path is checked
            // even when the unzipped path fails.
            boolean unzipFolderValid = validatePath(unzippedFolderPath.textProperty().getValue(), unzippedPathErrorLabel);
            boolean zipFileValid = validatePath(zipFilePath.textProperty().getValue(), zippedPathErrorLabel);
            return unzipFolderValid && zipFileValid; // Both should be valid
        }

        return false; // Default case if neither is visible
    }

    @Override
    @FXML
    void loginToFetchIdentityData(ActionEvent actionEvent) {
        SSLContextService sslContextService = new SSLContextService();

        if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
            sslContextService.setBeaSSLContext();
            handleBeaLoginToFetchIdentityData();
        } else if (MailboxType.BEN.equals(mailboxConfiguration.getMailboxType())) {
            sslContextService.setBeNSSLContext();
            handleBenLoginToFetchIdentityData();
        }
    }
}
