/*
 * Lets the user pick a certificate directory during setup, stores its path in the shared
 * MailboxConfiguration and decides whether Next is enabled. initialize runs this decision for a
 * previously stored path, and chooseDirectory runs it for a new choice. When both notary first
 * name and surname are blank, the directory's structure check alone decides. Otherwise the
 * directory itself, or a subdirectory found for "first surname", must match and be readable, and a
 * readable matching subdirectory replaces the stored path. A failed read-permission check shows an
 * error dialog and disables Next, and navigation passes the same configuration object to the
 * neighbouring panes.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class SelectBenCertificateDirectoryController extends BaseSetupController {

    @FXML
    Button buttonUploadCertificate;
    @FXML
    Text uploadCertificateText;
    @FXML
    VBox dragBox;
    @FXML
    private Label certPath;
    @FXML
    TextField filePath;
    @FXML
    ImageView directoryIcon;
    @FXML
    ImageView infoIcon;

    /**
     * Handed to the next and previous panes on navigation, so the certificate path written here is
     * what those panes receive.
     */
    private final MailboxConfiguration mailboxConfiguration;
    private final BenCertificateDirectoryService benCertificateDirectoryService;
    private final ErrorDialogs errorDialogs;

    public SelectBenCertificateDirectoryController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
        this.benCertificateDirectoryService = new BenCertificateDirectoryService();
        this.errorDialogs = new ErrorDialogs();
    }

    @FXML
    void initialize() {
        bindButtonsManagedProperties();

        if (directoryIcon != null) {
            Image image = IconLoader.loadImage("/icons/directory.svg",
                    120.0, 70.0);

            directoryIcon.setImage(image);
        }

        if (infoIcon != null) {
            infoIcon.setImage(IconLoader.loadImage("/icons/info.svg",
                    16.0, 16.0));
        }

        // Without a path field nothing can be shown or restored, so Next stays disabled.
        if (filePath == null) {
            if (nextButton != null) {
                this.nextButton.setDisable(true);
            }
        } else {
            // A path stored on an earlier visit is shown again and re-checked below, so returning
            // to this pane keeps the previous choice.
            filePath.setText(mailboxConfiguration.getCertificateFilepath());

            if (nextButton != null && filePath != null) {
                if (StringUtils.isBlank(mailboxConfiguration.getCertificateFilepath())) {
                    this.nextButton.setDisable(true);
                } else if (StringUtils.isBlank(mailboxConfiguration.getFirstName()) && StringUtils.isBlank(mailboxConfiguration.getSurname())) {
                    // With both name parts blank no notary comparison is possible, so only the
                    // directory structure check decides.
                    this.nextButton.setDisable(!BenCertificateDirectoryService.isDirectoryStructureValid(new File(mailboxConfiguration.getCertificateFilepath())));
                } else {
                    // The notary is matched as first name, one space, surname, e.g. "Anna Berg".
                    String notaryName = mailboxConfiguration.getFirstName() + " " + mailboxConfiguration.getSurname();

                    // When the stored directory itself matches the notary and is readable, Next is
                    // enabled here without running the structure check.
                    if (BenCertificateDirectoryService.doesDirectoryMatchNotary(new File(mailboxConfiguration.getCertificateFilepath()), notaryName)) {
                        if (BenCertificateDirectoryService.confirmReadPermissions(new File(mailboxConfiguration.getCertificateFilepath()))) {
                            this.nextButton.setDisable(false);
                        } else {
                            errorDialogs.showErrorDialogDialog("permission.error.title", "ben.certificate.read.disallowed");
                            this.nextButton.setDisable(true);
                        }
                    } else {
                        // Otherwise a subdirectory matching the notary is searched for; null means
                        // none was found and Next stays disabled.
                        File childDirectory = BenCertificateDirectoryService.findSubdirectoryMatchingNotary(new File(mailboxConfiguration.getCertificateFilepath()), notaryName);

                        if (childDirectory == null) {
                            this.nextButton.setDisable(true);
                        } else if (BenCertificateDirectoryService.confirmReadPermissions(childDirectory)) {
                            this.nextButton.setDisable(false);
                            // updateDirectory overwrites the enabled state set just above with the
                            // child's structure check, and stores the child path in place of the
                            // parent.
                            updateDirectory(childDirectory);
                        } else {
                            errorDialogs.showErrorDialogDialog("permission.error.title", "ben.certificate.read.disallowed");
                            this.nextButton.setDisable(true);
                        }
                    }
                }
            }
        }

        setCurrentIndicator(thirdCircle);
        hideFinishAndLoginButtons();
    }

    @FXML
    void chooseDirectory(ActionEvent event) {
        // The owning stage is taken from the event so the directory chooser opens as a child of
        // this window.
        Stage stage = getStageFromEvent(event);
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File selectedDirectory = directoryChooser.showDialog(stage);

        // Stores the chosen path and sets Next from the structure check; without a notary name
        // that stays, otherwise the notary checks below decide the final state. A cancelled
        // dialog clears the stored path.
        updateDirectory(selectedDirectory);

        if (selectedDirectory == null) {
            this.nextButton.setDisable(true);
        } else if (StringUtils.isBlank(mailboxConfiguration.getFirstName()) && StringUtils.isBlank(mailboxConfiguration.getSurname())) {
            this.nextButton.setDisable(!BenCertificateDirectoryService.isDirectoryStructureValid(selectedDirectory));
        } else {
            String notaryName = mailboxConfiguration.getFirstName() + " " + mailboxConfiguration.getSurname();
            if (BenCertificateDirectoryService.doesDirectoryMatchNotary(selectedDirectory, notaryName)) {
                if (BenCertificateDirectoryService.confirmReadPermissions(selectedDirectory)) {
                    // Unlike initialize, a matching and readable directory also needs a valid
                    // structure here before Next is enabled.
                    this.nextButton.setDisable(!BenCertificateDirectoryService.isDirectoryStructureValid(selectedDirectory));
                } else {
                    errorDialogs.showErrorDialogDialog("permission.error.title", "ben.certificate.read.disallowed");
                    this.nextButton.setDisable(true);
                }
            } else {
                File childDirectory = BenCertificateDirectoryService.findSubdirectoryMatchingNotary(selectedDirectory, notaryName);

                if (childDirectory == null) {
                    this.nextButton.setDisable(true);
                } else if (BenCertificateDirectoryService.confirmReadPermissions(childDirectory)) {
                    this.nextButton.setDisable(false);
                    // As in initialize, the structure check on the child inside updateDirectory
                    // decides the final Next state, replacing the false set above.
                    updateDirectory(childDirectory);
                } else {
                    errorDialogs.showErrorDialogDialog("permission.error.title", "ben.certificate.read.disallowed");
                    this.nextButton.setDisable(true);
                }
            }
        }
    }

    @FXML
    void navigateForward(Event event) {
        this.setupDialogs.navigateToMessageSave(mailboxConfiguration);
    }

    @Override
    @FXML
    void navigateBack() {
        this.setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
    }

    /**
     * Writes the path field, the configuration path and the Next state together. A null directory
     * clears the field to empty text and stores null, so the blank check in initialize disables
     * Next on a later visit.
     */
    private void updateDirectory(File selectedDirectory) {
        if (selectedDirectory == null) {
            this.filePath.setText("");
            mailboxConfiguration.setCertificateFilepath(null);
            this.nextButton.setDisable(true);
        } else {
            this.filePath.setText(selectedDirectory.getPath());
            mailboxConfiguration.setCertificateFilepath(selectedDirectory.getPath());
            this.nextButton.setDisable(!BenCertificateDirectoryService.isDirectoryStructureValid(selectedDirectory));
        }
    }
}
