/*
 * Opens the login windows for the two mailbox types and the certificate PIN window, keeping a
 * single static stage so each new window closes the previous one. Every window is registered as
 * the parent for later dialogs, so its drag position feeds the shared coordinates BaseDialog uses
 * to centre child dialogs. loadLoginScene picks the FXML by mailbox type. For the BEN type it
 * continues after the login window closes: it checks the certificate folder, loads a saved PIN
 * from secure storage if needed, then either opens the PIN window or releases the caller's latch.
 */
package com.norravio.fydlox.ui.dialogs;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.controllers.BaseController;
import com.norravio.fydlox.ui.controllers.login.BeaLoginController;
import com.norravio.fydlox.ui.controllers.login.BenCertPinController;
import com.norravio.fydlox.ui.controllers.login.BenLoginController;
import com.norravio.fydlox.ui.controllers.setup.SelectSaveDirectoryController;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginDialogs extends BaseDialog {
  /**
   * The one tracked login window. It is replaced on every show call and read by isLoginDialogOpen
   * and bringStageToFront.
   */
  private static Stage stage;
  private static final Logger LOGGER = LogManager.getLogger(LoginDialogs.class);
  /**
   * Both shared helpers are used only in the BEN path of loadLoginScene.
   */
  private static final SetupDialogs setupDialogs = new SetupDialogs();
  private static final SettingsDialogs settingsDialogs = new SettingsDialogs();

  /** Shows and waits login dialog. */
  public void showAndWaitLoginDialog(
      MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
    // Closing first keeps at most one tracked login window open; the closed stage is then dropped.
    if (stage != null) stage.close();

    stage = BaseDialog.createUndecoratedStage();
    stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    // Restores the last recorded parent position if both coordinates are nonzero, and installs the
    // drag handler that keeps that position up to date.
    markStageAsParent(stage);
    loadLoginScene(mailboxConfiguration, stage, countDownLatch);
  }

  /**
   * Navigates to ben login.
   *
   * @return Controller of the relevant loaded page
   */
  public BenLoginController showBenLoginDialog(MailboxConfiguration mailboxConfiguration) {
    if (stage != null) stage.close();

    stage = BaseDialog.createUndecoratedStage();
    stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    markStageAsParent(stage);
    // Creates its own one-count latch instead of taking one from the caller.
    BenLoginController benLoginController =
        new BenLoginController(mailboxConfiguration, new CountDownLatch(1), true);
    loadAndShowLoginScene("/fxml/login/BenLogin.fxml", benLoginController, stage);
    // Returned after showAndWait, so the window is already closed.
    return benLoginController;
  }

  /**
   * Navigates to bea login.
   *
   * @return Controller of the relevant loaded page
   */
  public BeaLoginController showBeaLoginDialog(MailboxConfiguration mailboxConfiguration) {
    if (stage != null) stage.close();

    stage = BaseDialog.createUndecoratedStage();
    stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    markStageAsParent(stage);
    BeaLoginController beaLoginController =
        new BeaLoginController(mailboxConfiguration, new CountDownLatch(1), true);
    loadAndShowLoginScene("/fxml/login/BeaLogin.fxml", beaLoginController, stage);
    return beaLoginController;
  }

  /** Navigates to ben certificate pin. */
  public void showBenCertPinDialog(
      MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
    if (stage != null) stage.close();

    stage = BaseDialog.createUndecoratedStage();
    // Here the parent marking happens before initModality; both only need to precede showing.
    markStageAsParent(stage);
    stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    loadCertPinScene(mailboxConfiguration, stage, countDownLatch);
  }

  public static boolean isLoginDialogOpen() {
    // False when no window was ever created or the last one is no longer showing.
    return BaseDialog.isDialogOpen(stage);
  }

  public static void bringStageToFront() {
    BaseDialog.bringStageToFront(stage);
  }

  private void loadLoginScene(
      MailboxConfiguration mailboxConfiguration, Stage stage, CountDownLatch countDownLatch) {

    // Any mailbox type other than BEA or BEN shows nothing and leaves the latch untouched.
    if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
      String beaLoginResourceName = "/fxml/login/BeaLogin.fxml";
      loadAndShowLoginScene(
          beaLoginResourceName,
          new BeaLoginController(mailboxConfiguration, countDownLatch),
          stage);
    } else if (MailboxType.BEN.equals(mailboxConfiguration.getMailboxType())) {
      String benLoginResourceName = "/fxml/login/BenLogin.fxml";
      // Blocks until the BEN login window closes; everything below runs afterwards.
      loadAndShowLoginScene(
          benLoginResourceName,
          new BenLoginController(mailboxConfiguration, countDownLatch),
          stage);

      // Without a token the method ends here, and this method does not count the latch down.
      if (mailboxConfiguration.getBenToken() != null) {
        // check if selected folder matches the desired directory
        SelectSaveDirectoryController saveDirectoryController =
            new SelectSaveDirectoryController(mailboxConfiguration);
        // Certificate linking is shown only when a display name exists and the certificate folder
        // check fails.
        if (!StringUtils.isBlank(FydloxUtility.getDisplayName(mailboxConfiguration))
            && !saveDirectoryController.isCertificateFolderOrChildCorrect()) {
          setupDialogs.navigateToBenCertificateLinking(mailboxConfiguration);
        } else {
          if (StringUtils.isBlank(mailboxConfiguration.getCertificatePin())) {
            String contractId = mailboxConfiguration.getContractId();
            if (StringUtils.isNotBlank(contractId)) {
              try {
                // If the secure store has no PIN for this contract, the configuration stays blank
                // and the PIN window follows.
                SecureStorageService.create()
                    .retrievePin(contractId)
                    .ifPresent(mailboxConfiguration::setCertificatePin);
              } catch (Exception e) {
                LOGGER.warn(
                    "Could not load PIN from secure storage for contract {}", contractId, e);
                // A failed read leads to deleting the stored PIN for the contract. If that also
                // fails, it is only logged and the flow continues.
                try {
                  SecureStorageService.create().deleteStoredPIN(contractId);
                } catch (Exception deleteException) {
                  LOGGER.warn(
                      "Could not delete invalid saved PIN for contract {}",
                      contractId,
                      deleteException);
                }
              }
            }
          }
          if (StringUtils.isBlank(mailboxConfiguration.getCertificatePin())) {
            // we don't have a pin yet -> navigate to pin dialog
            showBenCertPinDialog(mailboxConfiguration, countDownLatch);
          } else {
            // we already have a secure token and a pin -> try to log in with them
            if (mailboxConfiguration.isConfigurationConfirmed())
              settingsDialogs.showMailboxListDialog();
            // Releases whoever waits on the latch, whether or not the mailbox list was shown.
            countDownLatch.countDown();
          }
        }
      }
    }
  }

  private void loadAndShowLoginScene(
      String resourceName, BaseController loginController, Stage stage) {

    // Throws NullPointerException with this message when no stage is given.
    Objects.requireNonNull(stage, "stage cannot be null");

    try {
      Parent parent = getParentPane(resourceName, loginController, stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      stage.setScene(scene);
      // Enter fires the button with id loginButton.
      addKeyboardShortcut(scene, "#loginButton");

      stage.toFront();
      // Blocks the caller until the window closes.
      stage.showAndWait();

    } catch (IOException e) {
      LOGGER.error("Failed to show sending login scene. ", e);
      throw new RuntimeException(e);
    }
  }

  private void loadCertPinScene(
      MailboxConfiguration mailboxConfiguration, Stage stage, CountDownLatch countDownLatch) {
    String benCertPinResourceName = "/fxml/login/BenCertificatePin.fxml";

    try {
      Parent parent =
          getParentPane(
              benCertPinResourceName, new BenCertPinController(mailboxConfiguration, countDownLatch), stage);
      Scene scene = FydloxUtility.initializeScene(parent);
      stage.setScene(scene);
      addKeyboardShortcut(scene, "#pinButton");

      stage.toFront();
      stage.showAndWait();

    } catch (IOException e) {
      LOGGER.error("Failed to show Certificate PIN scene. ", e);
      throw new RuntimeException(e);
    }
  }

  private void addKeyboardShortcut(Scene scene, String buttonId) {
    // Binds plain Enter, with no modifiers, to a lookup that runs on each key press. A missing
    // node is ignored, and a node with that id that is not a Button makes the cast throw
    // ClassCastException.
    scene
        .getAccelerators()
        .put(
            new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[0]),
            () -> {
              Button button = (Button) scene.lookup(buttonId);
              if (button != null) {
                button.fire();
              }
            });
  }
}
