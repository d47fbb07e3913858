/*
 * Sets up the wizard step where the user reviews how message folders will be named and chooses
 * whether downloads are saved unzipped, as a zip file, or both. initialize fills the view from the
 * shared MailboxConfiguration. When no folder names are configured, it falls back to the
 * comma-separated default format from AppConfig and writes that default back. The checkbox choices
 * are copied into the same configuration only when the user moves forward, and
 * downloadFolderSelection keeps the next button disabled whenever neither format is ticked.
 * Clicking the edit control, or pressing Enter or Space on it, swaps the current scene root for
 * the folder-name editor and hands it the same configuration object.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.BaseDialog;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageFolderConfigurationController extends BaseSetupController {

    // ****************************  FxId's  *************************** //

    @FXML
    Text saveNameTitle;
    @FXML
    Text saveNameTextField;
    @FXML
    private Label messagePath;
    @FXML
    private HBox warningBox;
    @FXML
    private CheckBox unzippedCheckBox;
    @FXML
    private CheckBox zipFileCheckBox;
    @FXML
    private Label downloadFormatWarningLabel;
    @FXML
    ImageView folderIcon;
    @FXML
    ImageView editIcon;
    @FXML
    ImageView infoIcon;

    /**
     * Used by editFolderNames to build the editor's root pane and then to mark the stage as its
     * parent.
     */
    BaseDialog baseDialog = new BaseDialog();
    ErrorDialogs errorDialogs = new ErrorDialogs();
    /**
     * Configuration object passed between wizard steps; initialize reads defaults from it, and
     * navigateForward writes the checkbox choices back into it.
     */
    MailboxConfiguration mailboxConfiguration;

    protected static final Logger LOGGER = LogManager.getLogger(MessageFolderConfigurationController.class);
    // *************************************************************************************************** //


    public MessageFolderConfigurationController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    @FXML
    void initialize() {

        // Each icon is optional in the loaded FXML, so an image is only set when the view defines
        // that node.
        if (folderIcon != null) {
            Image image = IconLoader.loadImage("/icons/folder.svg", 20.0, 20.0);
            folderIcon.setImage(image);
        }

        if (editIcon != null) {
            Image image = IconLoader.loadImage("/icons/edit.svg", 15.0, 15.0);
            editIcon.setImage(image);
        }

        if (infoIcon != null) {
            infoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16.0, 16.0));
        }

        setMailboxType(saveNameTitle, "save.name.title", mailboxConfiguration.getMailboxType());
        setMailboxType(saveNameTextField, "save.name.row", mailboxConfiguration.getMailboxType());
        if (messagePath != null) {
            List<String> configuredFolderNames = mailboxConfiguration.getMessageFolderNames();
            // With no stored folder names, the default format is split on commas, e.g. "a,b"
            // becomes ["a", "b"]; the split does not trim, so "a, b" yields " b" with a leading
            // space. Storing the list back means later steps read the same names that the preview
            // shows.
            if (null == configuredFolderNames) {
                configuredFolderNames = Arrays.asList(AppConfig.getInstance().getMessageFormat().split(","));
                mailboxConfiguration.setMessageFolderNames(configuredFolderNames);
            }
            String messageFolderNamePreview = MessageFolderName.buildMessageFolderNamePreview(configuredFolderNames);
            messagePath.setText(messageFolderNamePreview);
            int charCount = MessageFolderName.getMessageFolderNamesCharCount(configuredFolderNames);
            // The warning appears once the combined character count reaches 72 (a count of 71
            // leaves it hidden), and nothing in this controller hides it again.
            if (charCount >= 72) {
                warningBox.setVisible(true);
            }
        }
        if (unzippedCheckBox != null && zipFileCheckBox != null) {

            // A null unzipped flag counts as selected and a null zipped flag as not selected, so a
            // fresh configuration starts with only the unzipped format ticked.
            unzippedCheckBox.setSelected(mailboxConfiguration.getSaveUnzipped() == null ||
                    mailboxConfiguration.getSaveUnzipped());
            zipFileCheckBox.setSelected(mailboxConfiguration.getSaveZipped() != null &&
                    mailboxConfiguration.getSaveZipped());
        }
        if (downloadFormatWarningLabel != null) {
            downloadFormatWarningLabel.setVisible(false);
        }

        // Marks the fourth wizard step and starts with next enabled, which matches the unzipped
        // default being ticked.
        setCurrentIndicator(fourthCircle);
        hideFinishAndLoginButtons();
        enableNextButton();
    }

    // ********************************************  Methods  *********************************************** //

    @FXML
    @Override
    protected void navigateForward(ActionEvent event) {
        // The checkbox states reach the configuration only here, so leaving through navigateBack
        // does not store them.
        mailboxConfiguration.setSaveUnzipped(unzippedCheckBox.isSelected());
        mailboxConfiguration.setSaveZipped(zipFileCheckBox.isSelected());
        setupDialogs.navigateToSelectSaveDirectory(mailboxConfiguration); //navigates to SelectSaveDirectory
    }

    @FXML
    @Override
    void navigateBack() {
        // Returns to the certificate-linking step for the mailbox type; any type other than BEN
        // goes to the BEA step.
        if (mailboxConfiguration.getMailboxType() == MailboxType.BEN) {
            setupDialogs.navigateToBenCertificateLinking(mailboxConfiguration);
        } else {
            setupDialogs.navigateToBeaCertificateLinking(mailboxConfiguration);
        }
    }


    @FXML
    void editFolderNames(MouseEvent event) {
        editFolderNames(getStageFromEvent(event));
    }

    @FXML
    void editFolderNamesKey(KeyEvent event) {
        // Only Enter and Space open the editor, and the event is consumed so the key press is not
        // handled again further up.
        if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
            editFolderNames(getStageFromEvent(event));
            event.consume();
        }
    }

    private void editFolderNames(Stage stage) {
        final String editFolderNamesFxml = "/fxml/setup/EditFolderNameConfiguration.fxml";
        try {
            EditMessageFolderConfigurationController controller =
                    new EditMessageFolderConfigurationController(mailboxConfiguration);
            controller.setOrigin("SaveNameConfiguration");
            // The editor replaces the whole scene root of the current stage rather than opening a
            // new window. A load failure is logged and rethrown as an unchecked exception, so the
            // root is never swapped in that case.
            stage.getScene().setRoot(baseDialog.getParentPane(editFolderNamesFxml, controller, stage));
            baseDialog.markStageAsParent(stage);
        } catch (IOException e) {
            LOGGER.error("Failed to navigate to EditNameConfiguration. ", e);
            throw new RuntimeException(e);
        }
    }

    private void enableNextButton() {
        if (nextButton != null) {
            nextButton.setDisable(false);
        }
    }

    @Override
    void downloadFolderSelection(ActionEvent actionEvent) {
        // At least one download format must be chosen: with both boxes cleared the warning label
        // shows and next is disabled, and ticking either box reverses both.
        boolean anySelected = unzippedCheckBox.isSelected() || zipFileCheckBox.isSelected();
        if (anySelected) {
            downloadFormatWarningLabel.setVisible(false);
            if (nextButton != null) {
                nextButton.setDisable(false);
            }
        } else {
            downloadFormatWarningLabel.setVisible(true);
            if (nextButton != null) {
                nextButton.setDisable(true);
            }
        }
    }
}
