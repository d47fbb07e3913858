/*
 * Lets the user pick a certificate file, by file dialog or drag and drop, and writes its path into
 * the shared MailboxConfiguration. Each accepted path is stored in the configuration and shown in
 * certPath, and then Next is re-evaluated through enableNextButton. For the BEA mailbox type Next
 * is always enabled; for other types it needs a non-blank path.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.ui.IconLoader;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class SelectCertificateController extends BaseSetupController {
    @FXML
    Button buttonUploadCertificate;
    @FXML
    Text uploadCertificateText;
    @FXML
    VBox dragBox;
    @FXML
    private Label certPath;
    @FXML
    ImageView dragDropIcon;
    MailboxConfiguration mailboxConfiguration;

    public SelectCertificateController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    @FXML
    void initialize() {
        if (dragDropIcon != null) {
            Image image = IconLoader.loadImage("/icons/cert.svg",
                    200.0, 70.0);

            dragDropIcon.setImage(image);
        }

        bindButtonsManagedProperties();

        // For a mailbox type other than BEA or BEN the text is set to null. The stored path label
        // is filled only when this text node exists.
        if (uploadCertificateText != null) {
            String certificateLinkingText = null;
            if (MailboxType.BEA == mailboxConfiguration.getMailboxType()) {
                certificateLinkingText = resources.getString("certificate.linking.bea");
            } else if (MailboxType.BEN == mailboxConfiguration.getMailboxType()) {
                certificateLinkingText = resources.getString("certificate.linking.ben");
            }

            uploadCertificateText.setText(certificateLinkingText);
            certPath.setText(mailboxConfiguration.getCertificateFilepath());
        }

        if (nextButton != null) {
            enableNextButton();
        }

        setCurrentIndicator(thirdCircle);
        hideFinishAndLoginButtons();
    }

    @FXML
    void chooseCertificate(ActionEvent event) {
        // A null result leaves the earlier path in place; Next is re-checked either way.
        File certificate = selectCertificate(mailboxConfiguration, getStageFromEvent(event));
        if (certificate != null) {
            mailboxConfiguration.setCertificateFilepath(certificate.getPath());
            certPath.setText(mailboxConfiguration.getCertificateFilepath());
        }
        enableNextButton();
    }

    @FXML
    void dragEntered(DragEvent event) {
        dragBox.setStyle("-fx-background-color: white");
    }

    @FXML
    void dragExited(DragEvent event) {
        dragBox.setStyle("-fx-background-color: transparent");

        // The file is taken when the drag leaves the box, not in a drop handler. Only a single
        // file whose name ends exactly with .p12, .yaml or .yml is accepted, and the suffix match
        // is case-sensitive, so "cert.P12" or two dragged files are ignored without a message.
        Dragboard db = event.getDragboard();
        if (db.hasFiles() && db.getFiles().size() == 1) {
            File file = db.getFiles().get(0);
            if (StringUtils.endsWith(file.getName(), ".p12") || StringUtils.endsWith(file.getName(), ".yaml") || StringUtils.endsWith(file.getName(), ".yml")) {
                mailboxConfiguration.setCertificateFilepath(file.getPath());
                certPath.setText(mailboxConfiguration.getCertificateFilepath());
                enableNextButton();
            }
        }

        // Consumed even when the file is rejected, so the event does not reach parent nodes.
        event.consume();
    }

    @Override
    @FXML
    void navigateForward(ActionEvent actionEvent) {
        this.setupDialogs.navigateToMessageSave(mailboxConfiguration);
    }

    @Override
    @FXML
    void navigateBack() {
        this.setupDialogs.navigateToSafeIdPane(mailboxConfiguration);
    }

    private void enableNextButton() {
        // For example, BEA with no path enables Next, while BEN with path "   " counts as blank
        // and disables it.
        if (mailboxConfiguration.getMailboxType() == MailboxType.BEA) {
            nextButton.setDisable(false);
        } else {
            nextButton.setDisable(StringUtils.isBlank(mailboxConfiguration.getCertificateFilepath()));
        }
    }
}
