/*
 * Runs the final confirmation step of the setup wizard, showing the entered license code, SAFE-ID
 * and name. On confirm, it registers the SAFE-ID remotely if the configuration says it is not yet
 * saved. It then marks the configuration confirmed, adds or updates it in ConfigurationData and
 * writes it out before moving on to the confidential messages pane. Going back returns to the
 * message-save step.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostboxConfirmationController extends BaseSetupController {

    // ******************************* FxId's **********************************
    @FXML
    Text confirmationTitle;
    @FXML
    Text confirmationRow1;
    @FXML
    Text licenseCode;
    @FXML
    Text egvpId;
    @FXML
    Text firstName;
    @FXML
    Text surname;


    // ******************************* members **********************************

    private static final Logger LOG = LogManager.getLogger(PostboxConfirmationController.class);

    /**
     * Configuration handed in by the previous wizard step and passed on as the same object to
     * whichever step comes next.
     */
    private final MailboxConfiguration mailboxConfiguration;


    public PostboxConfirmationController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    // ********************************************  Methods  *********************************************** //

    @Override
    @FXML
    void navigateForward(ActionEvent actionEvent) {
        // The remote call is skipped when the SAFE-ID is already recorded as saved, and this
        // method does not set that flag itself. An IOException from the try block is only logged
        // as a warning, so confirmation continues even then.
        if (!mailboxConfiguration.isSafeIdSaved()) {
            try (BillWerkApis billWerkApis = new BillWerkApis()) {
                billWerkApis.setSafeId(
                    mailboxConfiguration.getContractId(),
                    mailboxConfiguration.getSafeId(),
                    mailboxConfiguration.getSurname(),
                    mailboxConfiguration.getDisplayName()
                );
            } catch (IOException ex) {
                LOG.warn("Failed to close BillWerkApis http client", ex);
            }
        }
        // Confirmation is set before saving so the stored configuration already reads as
        // confirmed; a save failure is logged, confirmation is reset and navigation stops.
        if (!mailboxConfiguration.isConfigurationConfirmed()) {
            mailboxConfiguration.setConfigurationConfirmed(true);
            ConfigurationData.addOrUpdateMailboxConfiguration(mailboxConfiguration);
            try {
                ConfigurationData.saveCurrentConfiguration(mailboxConfiguration);
            } catch (IOException ex) {
                LOG.error("Failed to update configuration file: ", ex);
                mailboxConfiguration.setConfigurationConfirmed(false);
                return;
            }
        }

        setupDialogs.navigateToConfidentialMessagesPane(mailboxConfiguration);
    }


    @Override
    @FXML
    void navigateBack() {
        setupDialogs.navigateToMessageSave(mailboxConfiguration);
    }

    @FXML
    public void initialize() {
        bindButtonsManagedProperties();
        // Without the first-row text node, none of the texts or the next button are set up; the
        // managed-property binding above still runs.
        if (confirmationRow1 == null) {
            return;
        }
        // A missing mailbox type becomes an empty string, so the {0} placeholder in the title and
        // the first row is filled with nothing instead of with null.
        String type = mailboxConfiguration.getMailboxType() == null ? "" : mailboxConfiguration.getMailboxType().getType();
        String confirmationTitleString = resources.getString("confirmation.title");
        String formattedText = MessageFormat.format(confirmationTitleString, type);
        confirmationTitle.setText(formattedText);

        String confirmationRow1String = resources.getString("confirmation.row1");
        formattedText = MessageFormat.format(confirmationRow1String, type);
        confirmationRow1.setText(formattedText);

        licenseCode.setText(mailboxConfiguration.getLicenseCode());
        egvpId.setText(mailboxConfiguration.getSafeId());
        firstName.setText(mailboxConfiguration.getFirstName());
        surname.setText(mailboxConfiguration.getSurname());
        if (nextButton != null) {
            // The next button turns into the confirm button: it is enabled, relabeled from the
            // resource bundle, and drops out of layout whenever it is hidden.
            nextButton.managedProperty().bind(nextButton.visibleProperty());
            nextButton.setDisable(false);
            nextButton.setText(resources.getString("button.confirm"));
        }
        hideFinishAndLoginButtons();
        setCurrentIndicator(sixthCircle);
    }

}
