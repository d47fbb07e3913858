/*
 * Lets the user choose how one mailbox archives confidential messages: not at all, encrypted with
 * a password, or unencrypted. initialize fills the texts and preselects an option. finish shows a
 * warning, authenticates through a beA or beN login, asks for a password if encryption was chosen,
 * and then runs the update on a background thread. On success the option is stored in the
 * configuration, an archive run may start, the stage closes and the mailbox list opens; on failure
 * the previous choice is restored. The shared updateInProgress flag blocks closing and disables
 * the controls while the update runs.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.dialogs.DefineConfidentialPasswordController;
import com.norravio.fydlox.ui.controllers.login.BeaLoginController;
import com.norravio.fydlox.ui.controllers.login.BenLoginController;
import com.norravio.fydlox.ui.dialogs.DefineConfidentialPasswordDialogs;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;
import com.norravio.fydlox.ui.dialogs.MessageDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.util.Objects;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves two modes: the wizard's last step when showProgressIndicators is true, and a settings
 * dialog otherwise.
 */
public class ConfidentialMessagesController extends BaseSetupController {

    private static final Logger LOG = LogManager.getLogger(ConfidentialMessagesController.class);

    @FXML
    RadioButton doNotArchiveRadioButton;
    @FXML
    RadioButton archiveEncryptedRadioButton;
    @FXML
    RadioButton archiveUnencryptedRadioButton;
    @FXML
    ToggleGroup confidentialMessagesToggleGroup;
    @FXML
    ProgressIndicator confidentialMessagesSpinner;
    @FXML
    Text confidentialMessagesDescription;
    @FXML
    Text mailboxIdentifier;

    private final MailboxConfiguration mailboxConfiguration;
    /**
     * When false, choosing DO_NOT_ARCHIVE skips the login and uses the fixed BEA_AUTH_TOKEN.
     */
    private final boolean requireRoleCheckForDoNotArchive;
    private final boolean archiveAfterUpdate;
    /**
     * In wizard mode the seventh dot is marked and initialOption stays null, so the stored option
     * is not preselected.
     */
    private final boolean showProgressIndicators;
    private Stage dialogStage;
    /**
     * Finish stays disabled while the selection equals this value; null never equals a selection,
     * so in wizard mode finish starts enabled.
     */
    private ConfidentialMessageArchivingOption initialOption;
    /**
     * Changed only through setUpdateInProgress, from the task handlers on the FX thread.
     */
    private boolean updateInProgress;

    SettingsDialogs settingsDialogs = new SettingsDialogs();

    /**
     * Fixed token returned instead of a login token for beA logins and when no role check is
     * needed.
     */
    private static final String BEA_AUTH_TOKEN = "BEA_MAILBOX";

    public ConfidentialMessagesController(final MailboxConfiguration mailboxConfiguration) {
        // Wizard defaults: no login for DO_NOT_ARCHIVE, archive after the update, show the step
        // indicators.
        this(mailboxConfiguration, false, true, true);
    }

    public ConfidentialMessagesController(final MailboxConfiguration mailboxConfiguration, final boolean requireRoleCheckForDoNotArchive) {
        this(mailboxConfiguration, requireRoleCheckForDoNotArchive, true, true);
    }

    public ConfidentialMessagesController(final MailboxConfiguration mailboxConfiguration, final boolean requireRoleCheckForDoNotArchive,
            final boolean archiveAfterUpdate) {
        // Settings-dialog variant: no step indicators, so the stored option is preselected.
        this(mailboxConfiguration, requireRoleCheckForDoNotArchive, archiveAfterUpdate, false);
    }

    public ConfidentialMessagesController(final MailboxConfiguration mailboxConfiguration, final boolean requireRoleCheckForDoNotArchive,
            final boolean archiveAfterUpdate, final boolean showProgressIndicators) {
        this.mailboxConfiguration = mailboxConfiguration;
        this.requireRoleCheckForDoNotArchive = requireRoleCheckForDoNotArchive;
        this.archiveAfterUpdate = archiveAfterUpdate;
        this.showProgressIndicators = showProgressIndicators;
    }

    public void setDialogStage(final Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @FXML
    public void initialize() {
        bindButtonsManagedProperties();

        if (cancelButton != null) {
            cancelButton.setText(resources.getString("button.close"));
        }

        if (confidentialMessagesSpinner != null) {
            confidentialMessagesSpinner.managedProperty().bind(confidentialMessagesSpinner.visibleProperty());
        }

        if (confidentialMessagesDescription != null) {
            confidentialMessagesDescription.setText(resources.getString(getMailboxSpecificResourceKey("confidential.messages.description")));
        }

        if (mailboxIdentifier != null) {
            // Type "T" and name "N" give "T - N"; if either one is blank, plain concatenation
            // shows only the other.
            final String type = mailboxConfiguration.getMailboxType() == null
                    ? ""
                    : mailboxConfiguration.getMailboxType().getType();
            final String displayName = Objects.toString(FydloxUtility.getDisplayName(mailboxConfiguration), "");
            mailboxIdentifier.setText(
                    !type.isBlank() && !displayName.isBlank() ? type + " - " + displayName : type + displayName
            );
        }

        if (doNotArchiveRadioButton != null) {
            // In wizard mode selectOption(null) selects DO_NOT_ARCHIVE; otherwise the stored
            // option is shown.
            initialOption = showProgressIndicators ? null : mailboxConfiguration.getConfidentialMessageArchivingOption();
            selectOption(initialOption);
        }

        if (confidentialMessagesToggleGroup != null) {
            // Recomputes the finish state on every toggle change, so picking the initial option
            // again disables finish.
            confidentialMessagesToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> updateFinishButtonState());
        }
        updateFinishButtonState();

        if (nextButton != null) {
            nextButton.setVisible(false);
        }
        if (backButton != null) {
            backButton.setVisible(false);
        }
        if (loginButton != null) {
            loginButton.setVisible(false);
        }

        if (showProgressIndicators) {
            // The seventh dot marks this as the final wizard step.
            setCurrentIndicator(seventhCircle);
        } else if (indicators != null) {
            indicators.setVisible(false);
            indicators.setManaged(false);
        }
    }

    @Override
    @FXML
    protected void closeWindow(final MouseEvent event) {
        // Closing is ignored while the background update runs, so the stage is not closed before
        // its handlers need it.
        if (updateInProgress) {
            return;
        }
        // In wizard mode, closing does not just dismiss the window: it selects DO_NOT_ARCHIVE and
        // runs finish, exactly like clicking finish.
        if (initialOption == null) {
            doNotArchiveRadioButton.setSelected(true);
            // The event carries the clicked node, from which the update finds its stage when
            // dialogStage is null.
            finish(new ActionEvent(event.getSource(), event.getTarget()));
            return;
        }

        super.closeWindow(event);
    }

    @Override
    @FXML
    protected void closeWindowAction(final ActionEvent event) {
        // This path has no updateInProgress check; setUpdateInProgress disables the cancel button
        // during an update instead.
        if (initialOption == null) {
            doNotArchiveRadioButton.setSelected(true);
            finish(event);
            return;
        }

        super.closeWindowAction(event);
    }

    @Override
    @FXML
    void finish(final ActionEvent actionEvent) {
        // Read before anything changes, so a cancelled login or password dialog, or a failed
        // update, can restore this selection.
        final ConfidentialMessageArchivingOption previousOption = mailboxConfiguration.getConfidentialMessageArchivingOption();
        final ConfidentialMessageArchivingOption selectedOption = getSelectedOption();

        // The warnings appear before authentication and are shown even if the login is cancelled
        // afterwards.
        if (selectedOption == ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE) {
            new MessageDialogs().showMessageDialog(
                    "confidential.messages.not.archived.title",
                    getMailboxSpecificResourceKey("confidential.messages.not.archived.message")
            );
        } else if (selectedOption == ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED) {
            new MessageDialogs().showMessageDialog(
                    "confidential.messages.unencrypted.warning.title",
                    "confidential.messages.unencrypted.warning.message"
            );
        }

        final String authToken = authenticate(selectedOption);
        // A null token means the login failed or was cancelled, or the user is not a notary; the
        // radio buttons revert and nothing is saved.
        if (authToken == null) {
            selectOption(previousOption);
            updateFinishButtonState();
            return;
        }

        String confidentialPassword = null;
        // Only encrypted archiving needs a password; cancelling its dialog reverts the selection
        // just as a failed login does.
        if (selectedOption == ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED) {
            final DefineConfidentialPasswordController passwordController = new DefineConfidentialPasswordDialogs()
                    .showDefineConfidentialPasswordDialog();
            if (!passwordController.isAccepted()) {
                selectOption(previousOption);
                updateFinishButtonState();
                return;
            }
            confidentialPassword = passwordController.getPassword();
        }

        startConfidentialMessagesUpdate(selectedOption, previousOption, authToken, confidentialPassword, actionEvent);
    }

    private void startConfidentialMessagesUpdate(
            final ConfidentialMessageArchivingOption selectedOption,
            final ConfidentialMessageArchivingOption previousOption,
            final String authToken,
            final String confidentialPassword,
            final ActionEvent actionEvent
    ) {
        // Resolved on the FX thread before the task starts, because the success handler closes
        // this stage.
        final Stage stage = dialogStage != null ? dialogStage : getStageFromEvent(actionEvent);

        final Task<Void> updateTask = new Task<>() {
            @Override
            protected Void call() {
                // Runs on the background thread and calls only the service; all UI changes happen
                // in the handlers, which JavaFX runs on the FX application thread.
                final ConfidentialPasswordService confidentialPasswordService = new ConfidentialPasswordService(SecureStorageService.create());
                switch (selectedOption) {
                    case ARCHIVE_ENCRYPTED:
                        confidentialPasswordService.saveConfidentialPassword(mailboxConfiguration, confidentialPassword, authToken);
                        break;
                    case ARCHIVE_UNENCRYPTED:
                        confidentialPasswordService.setUnencryptedConfidentialArchiving(mailboxConfiguration, authToken);
                        break;
                    case DO_NOT_ARCHIVE:
                        confidentialPasswordService.setDoNotArchiveConfidentialMessages(mailboxConfiguration, authToken);
                        break;
                    // Any other enum value fails the task, which leads to the onFailed handler.
                    default:
                        throw new IllegalStateException("Unsupported confidential-message archiving option");
                }
                return null;
            }
        };

        updateTask.setOnRunning(event -> setUpdateInProgress(true));
        // The configuration is changed only after the service call succeeds; the archive run then
        // uses the new option before the stage closes.
        updateTask.setOnSucceeded(event -> {
            setUpdateInProgress(false);
            mailboxConfiguration.setConfidentialMessageArchivingOption(selectedOption);
            if (archiveAfterUpdate) {
                new ArchivingTask().archiveMessageForOneConfiguration(mailboxConfiguration);
            }
            stage.close();
            settingsDialogs.showMailboxListDialog();
        });
        // On failure the configuration keeps its old option, and the selection is restored to
        // match it.
        updateTask.setOnFailed(event -> {
            setUpdateInProgress(false);
            selectOption(previousOption);
            updateFinishButtonState();
            LOG.error("Failed to update confidential-message archiving option for contract {}", mailboxConfiguration.getContractId(), updateTask.getException());
            new ErrorDialogs().showErrorDialogDialog("verification.error.title", "technical.error");
        });

        final Thread updateThread = new Thread(updateTask, "confidential-messages-update");
        // As a daemon thread, an unfinished update does not keep the JVM alive at exit.
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * Also recomputes the finish state, because updateInProgress is part of that condition.
     */
    private void setUpdateInProgress(final boolean updateInProgress) {
        this.updateInProgress = updateInProgress;

        if (confidentialMessagesSpinner != null) {
            confidentialMessagesSpinner.setVisible(updateInProgress);
        }

        if (doNotArchiveRadioButton != null) {
            doNotArchiveRadioButton.setDisable(updateInProgress);
        }
        if (archiveEncryptedRadioButton != null) {
            archiveEncryptedRadioButton.setDisable(updateInProgress);
        }
        if (archiveUnencryptedRadioButton != null) {
            archiveUnencryptedRadioButton.setDisable(updateInProgress);
        }

        updateFinishButtonState();
        if (backButton != null) {
            backButton.setDisable(updateInProgress);
        }
        if (cancelButton != null) {
            cancelButton.setDisable(updateInProgress);
        }
    }

    private void updateFinishButtonState() {
        // Returns when any control was not injected, because getSelectedOption reads every radio
        // button.
        if (finishButton == null || doNotArchiveRadioButton == null || archiveEncryptedRadioButton == null || archiveUnencryptedRadioButton == null) {
            return;
        }

        // For example, if the stored option is ARCHIVE_ENCRYPTED and that option is still
        // selected, finish stays disabled until the user picks another.
        finishButton.setDisable(updateInProgress || getSelectedOption() == initialOption);
    }

    private String authenticate(final ConfidentialMessageArchivingOption selectedOption) {
        // A login is needed for any option except DO_NOT_ARCHIVE, and for DO_NOT_ARCHIVE too when
        // requireRoleCheckForDoNotArchive is set.
        final boolean roleCheckRequired = selectedOption != ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE || requireRoleCheckForDoNotArchive;

        if (!roleCheckRequired) {
            return BEA_AUTH_TOKEN;
        } else if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
            final BeaLoginController beaLoginController = new LoginDialogs().showBeaLoginDialog(mailboxConfiguration);
            if (!beaLoginController.isLoggedIn()) {
                LOG.info("beA login failed or canceled.");
                return null;
            }
            return BEA_AUTH_TOKEN;
        }

        // Every mailbox type other than beA uses the beN login, which also requires the notary
        // role.
        final BenLoginController benLoginController = new LoginDialogs().showBenLoginDialog(mailboxConfiguration);
        if (!benLoginController.isLoggedIn()) {
            LOG.info("Notary login failed or canceled.");
            return null;
        } else if (!benLoginController.isNotary()) {
            LOG.warn("Login was successful, but the user is not a notary.");
            new MessageDialogs().showMessageDialog("notary.required.title", "notary.required.message");
            return null;
        }
        // This login's token is passed to the service instead of the fixed beA token.
        return benLoginController.getBenTokenString();
    }

    private String getMailboxSpecificResourceKey(final String resourceKey) {
        // For beA, "confidential.messages.description" becomes
        // "confidential.messages.description.bea"; other types use the key unchanged.
        return MailboxType.BEA.equals(mailboxConfiguration.getMailboxType()) ? resourceKey + ".bea" : resourceKey;
    }

    @Override
    @FXML
    void navigateBack() {
        setupDialogs.navigateToConfirmationPane(mailboxConfiguration);
    }

    /**
     * Encrypted is checked first, then unencrypted; any other state, including no selection,
     * counts as DO_NOT_ARCHIVE.
     */
    private ConfidentialMessageArchivingOption getSelectedOption() {
        if (archiveEncryptedRadioButton.isSelected()) {
            return ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED;
        } else if (archiveUnencryptedRadioButton.isSelected()) {
            return ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED;
        }
        return ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE;
    }

    private void selectOption(final ConfidentialMessageArchivingOption option) {
        // A null option maps to DO_NOT_ARCHIVE, as getSelectedOption does, so the wizard-mode null
        // preselects that button.
        switch (option == null ? ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE : option) {
            case ARCHIVE_ENCRYPTED:
                archiveEncryptedRadioButton.setSelected(true);
                break;
            case ARCHIVE_UNENCRYPTED:
                archiveUnencryptedRadioButton.setSelected(true);
                break;
            default:
                doNotArchiveRadioButton.setSelected(true);
                break;
        }
    }
}
