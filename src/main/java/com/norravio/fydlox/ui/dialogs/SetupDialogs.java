package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.controllers.BaseController;
import com.norravio.fydlox.ui.controllers.setup.ConfidentialMessagesController;
import com.norravio.fydlox.ui.controllers.setup.EditMessageFolderConfigurationController;
import com.norravio.fydlox.ui.controllers.setup.LicenseCodeController;
import com.norravio.fydlox.ui.controllers.setup.MessageFolderConfigurationController;
import com.norravio.fydlox.ui.controllers.setup.PostboxConfirmationController;
import com.norravio.fydlox.ui.controllers.setup.SafeIdController;
import com.norravio.fydlox.ui.controllers.setup.SelectBenCertificateDirectoryController;
import com.norravio.fydlox.ui.controllers.setup.SelectCertificateController;
import com.norravio.fydlox.ui.controllers.setup.SelectSaveDirectoryController;

import java.io.IOException;
import java.util.Objects;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SetupDialogs class provides methods to manage the initial setup steps
 * in the application, such as configuring license codes, SAFE IDs, and other setup-related settings.
 * <p>
 * It navigates through the various setup panes.
 *
 */
public class SetupDialogs extends BaseDialog {

    /**
     * Shared static stage so every setup step replaces the content of one window instead of
     * opening new ones.
     */
    private static Stage stage;
    /**
     * Holds the content container of the most recently loaded step.
     */
    static VBox mainContent;
    private static final Logger LOGGER = LogManager.getLogger(SetupDialogs.class);

    /**
     * Displays the setup dialog for initial configuration.
     *
     */
    public void showSetupDialog() {
        // Only one setup window may be open; a repeated call focuses it.
        if (isSetupDialogOpen()) {
            bringStageToFront();
            return;
        }
        stage = createUndecoratedStage();
        // Setup always starts at the license code step with an empty configuration.
        navigateToLicenseCode(new MailboxConfiguration());
    }

    /**
     * Navigates to the license code configuration pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToLicenseCode(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/LicenseCode.fxml", new LicenseCodeController(mailboxConfiguration));
    }

    /**
     * Navigates to the SAFE ID configuration pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToSafeIdPane(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/SafeId.fxml", new SafeIdController(mailboxConfiguration));
    }

    /**
     * Navigates to the certificate linking pane for BEA certificates.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToBeaCertificateLinking(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/Certificate.fxml", new SelectCertificateController(mailboxConfiguration));
    }

    /**
     * Navigates to the BEN certificate directory selection pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToBenCertificateLinking(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/BenCertificateDirectory.fxml", new SelectBenCertificateDirectoryController(mailboxConfiguration));
    }

    /**
     * Navigates to the save directory selection pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToSelectSaveDirectory(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/Directory.fxml", new SelectSaveDirectoryController(mailboxConfiguration));
    }

    /**
     * Navigates to the save folder name configuration pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToMessageSave(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/SaveFolderNameConfiguration.fxml", new MessageFolderConfigurationController(mailboxConfiguration));
    }

    /**
     * Navigates to the edit folder name configuration pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToEditFolder(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/EditFolderNameConfiguration.fxml", new EditMessageFolderConfigurationController(mailboxConfiguration));
    }

    /**
     * Navigates to the confirmation pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToConfirmationPane(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/Confirmation.fxml", new PostboxConfirmationController(mailboxConfiguration));
    }

    /**
     * Navigates to the confidential messages configuration pane.
     *
     * @param mailboxConfiguration The configuration of the mailbox.
     */
    public void navigateToConfidentialMessagesPane(MailboxConfiguration mailboxConfiguration) {
        loadScene("/fxml/setup/ConfidentialMessages.fxml", new ConfidentialMessagesController(mailboxConfiguration, false));
    }

    private void loadScene(String mainContentName, BaseController controller) {
        // Requires showSetupDialog to have created the stage first; navigating earlier throws
        // NullPointerException.
        Objects.requireNonNull(stage, "Stage cannot be null");
        try {
            // Each step reloads the whole base layout and sets a new scene rather than only
            // swapping the inner pane.
            Parent root = getParentPane("/fxml/setup/SetupBaseDialog.fxml", controller, stage);

            // Assumes the base FXML has a VBox with id mainContent; a missing node gives a
            // NullPointerException.
            mainContent = (VBox) root.lookup("#mainContent");
            mainContent.getChildren().clear();
            // Loaded with the same controller as the base layout, so one controller handles both
            // FXML files.
            Parent vBox = getParentFromFXMLLoader(mainContentName, controller);
            mainContent.getChildren().add(vBox);

            ImageView imageView = (ImageView) root.lookup("#logoIcon");
            // The logo is optional; layouts without a logoIcon node are left unchanged.
            if (imageView != null) {
                imageView.setImage(IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 25.0, 25.0));
            }

            stage.setScene(FydloxUtility.initializeScene(root));
            markStageAsParent(stage);
            // Shown only on the first step; later steps reuse the already visible window.
            if (!isDialogOpen(stage)) {
                stage.show();
            }
        } catch (IOException e) {
            // Unlike the other dialog classes, a load failure is only logged and the previous step
            // stays on screen.
            LOGGER.error("Failed to load scene.", e);
        }
    }

    /**
     * Checks if the setup dialog is currently open.
     *
     * @return true if the setup dialog is open, false otherwise.
     */
    public static boolean isSetupDialogOpen() {
        return isDialogOpen(stage);
    }

    /**
     * Brings the setup dialog to the front if it is open.
     */
    public static void bringStageToFront() {
        BaseDialog.bringStageToFront(stage);
    }

}
