/*
 * Runs the settings screen for one mailbox: initialize copies a MailboxConfiguration into the
 * form, and handlers write edits back into that same object. validateAll keeps the checkboxes and
 * path fields in sync with the configuration and decides whether saving is allowed; saveSettings
 * then writes the whole list held by ConfigurationData. The archival status tab reads a
 * failed-archive file through FailedArchiveService, lists its rows, and can export them to a CSV
 * file before deleting the file. Stored login credentials, the confidential password and account
 * e-mail requests are handled through their own services, and the slow calls run on background
 * threads.
 */
package com.norravio.fydlox.ui.controllers.settings;

import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.constants.UserConstants;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.FailedArchiveService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.controllers.BaseController;
import com.norravio.fydlox.ui.controllers.dialogs.InfoDialogController;
import com.norravio.fydlox.ui.controllers.login.BeaLoginController;
import com.norravio.fydlox.ui.controllers.login.BenLoginController;
import com.norravio.fydlox.ui.controllers.setup.BenCertificateDirectoryService;
import com.norravio.fydlox.ui.controllers.setup.EditMessageFolderConfigurationController;
import com.norravio.fydlox.ui.dialogs.BaseDialog;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.InfoDialogs;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;
import com.norravio.fydlox.ui.dialogs.MessageDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;
import com.norravio.fydlox.ui.dialogs.ShowConfidentialPasswordDialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance backs both the settings view and the deletion dialog, because deleteConfiguration
 * passes this instance to the dialog. That is why initialize checks injected nodes for null before
 * using them. Saving writes the list from ConfigurationData, so edits reach disk only if
 * mailboxConfiguration is an element of that list.
 */
public class SettingsController extends BaseController {

  @FXML
  private Button closeDeletionButton;
  @FXML
  private Button cancelButton;
  @FXML
  private TextField surname;
  @FXML
  private TextField safeId;
  @FXML
  private TextField firstname;
  @FXML
  private TextField licenseCode;
  @FXML
  private TextField filePath;
  @FXML
  private TextField certificatePath;
  @FXML
  private Button saveButton;
  @FXML Text settingsTitle;
  @FXML HBox loginSpinner;
  @FXML Text settingsHeader;
  @FXML Button deleteButton;
  private static final Logger LOGGER = LogManager.getLogger(SettingsController.class);
  @FXML
  private TabPane tabPane;
  @FXML
  private Tab contractInfoTab;
  @FXML private Label previewField;
  @FXML private HBox warningBox;
  @FXML VBox zippedFolderSection;
  @FXML VBox unzippedFolderSection;
  @FXML private ScrollPane settingsScrollPane;
  @FXML Text filePathTitle;
  @FXML Text zippedfilePathTitle;
  @FXML CheckBox unzippedCheckBox;
  @FXML CheckBox zipFileCheckBox;
  @FXML TextField zippedfilePath;
  @FXML Label unzippedPathErrorLabel;
  @FXML Label zippedPathErrorLabel;
  @FXML
  private Label downloadFormatWarningLabel;
  @FXML
  private ButtonBar settingsButtonBar;
  @FXML Tab archivalStatusTab;
  @FXML private HBox archivalInfoBox;
  @FXML private VBox errorDescriptionBox;
  @FXML private TableView<String[]> failedMessagesTableView;
  @FXML private TableColumn<String[], String> messageIdColumn;
  @FXML private TableColumn<String[], String> dateColumn;
  @FXML private TableColumn<String[], String> correspondentColumn;
  @FXML private Button downloadForgetButton;
  @FXML private Button ignoreButton;
  @FXML private Button closeArchivalTabButton;

  @FXML ImageView editIcon;
  @FXML ImageView folderIcon;
  @FXML ImageView settingsInfoIcon;
  @FXML ImageView contractInfoIcon;
  @FXML ImageView archivalInfoIcon;
  @FXML HBox logoPane;
  @FXML VBox forgetLoginSection;
  @FXML Button forgetLoginButton;
  @FXML Button changeConfidentialMessagesButton;
  @FXML Button showConfidentialPasswordButton;

  /**
   * Used by editFolderNames to build the folder-name editor and swap it into the current stage.
   */
  BaseDialog baseDialog = new BaseDialog();
  MailboxConfiguration mailboxConfiguration;
  SettingsDialogs settingsDialogs = new SettingsDialogs();
  private InfoDialogs infoDialogs = new InfoDialogs(new InfoDialogController());
  /**
   * Set by deleteConfiguration before the dialog opens, so that deleteMailboxConfiguration,
   * running on this same instance, can move the settings window back to the mailbox list.
   */
  Stage settingsStage;
  private final ErrorDialogs errorDialogs;
  private final FailedArchiveService failedArchiveService = new FailedArchiveService();
  /**
   * When true, initialize selects the archival tab. That tab's selection handler is registered
   * first, so the failed messages load straight away.
   */
  private boolean openArchivalStatusTab;



  /**
   * Leaves openArchivalStatusTab false, so the screen opens on the tab the FXML selects.
   */
  public SettingsController(MailboxConfiguration mailboxConfiguration, ErrorDialogs errorDialogs) {
    this.mailboxConfiguration = mailboxConfiguration;
    this.errorDialogs = errorDialogs;
  }

  /**
   * Used when the caller wants the archival status tab shown first.
   */
  public SettingsController(MailboxConfiguration mailboxConfiguration, ErrorDialogs errorDialogs, boolean openArchivalStatusTab) {
    this.mailboxConfiguration = mailboxConfiguration;
    this.errorDialogs = errorDialogs;
    this.openArchivalStatusTab = openArchivalStatusTab;
  }

  @FXML
  public void initialize(){
    requestInitialFocus(closeDeletionButton);

      if (editIcon != null) {
          Image image = IconLoader.loadImage("/icons/edit.svg", 15, 15);
        editIcon.setImage(image);
      }
      if (settingsScrollPane != null) {
          // Turns each wheel step into a fraction of the scrollable height, at double speed. For
          // example, a deltaY of 40 becomes 80; with content 1000 and viewport 400, the range is
          // 600, so Vvalue drops by 80/600 ≈ 0.133. Scrolling down gives a negative deltaY, so
          // Vvalue rises.
          settingsScrollPane.addEventFilter(ScrollEvent.SCROLL, event -> {
              double deltaY = event.getDeltaY() * 2.0;
              double contentHeight = settingsScrollPane.getContent().getBoundsInLocal().getHeight();
              double viewportHeight = settingsScrollPane.getViewportBounds().getHeight();

              double scrollRange = contentHeight - viewportHeight;

              // A range of zero or less means the content fits the viewport. Skipping it avoids
              // dividing by zero or reversing the direction.
              if (scrollRange > 0) {
                  settingsScrollPane.setVvalue(settingsScrollPane.getVvalue() - (deltaY / scrollRange));
              }

              // Consuming the event stops the ScrollPane's own scrolling from adding a second
              // movement.
              event.consume();
          });
      }

      if (folderIcon != null) {
          Image image = IconLoader.loadImage("/icons/folder.svg", 20, 20);
        folderIcon.setImage(image);
      }
      if (settingsInfoIcon != null) {
          settingsInfoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16, 16));
      }
      if (contractInfoIcon != null) {
          contractInfoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16, 16));
      }
      if (archivalInfoIcon != null) {
          archivalInfoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16, 16));
      }

      if (logoPane != null) {
          // The logo ImageView is found by its id inside logoPane rather than injected.
          ImageView imageView = (ImageView) logoPane.lookup("#logoIcon");
          Image image = IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 25, 25);
        imageView.setImage(image);
      }

        // Only the main settings view has these fields. The deletion dialog skips all form setup.
        if (firstname != null){
            // Objects.toString turns null configuration values into empty text.
            firstname.setText(Objects.toString(mailboxConfiguration.getFirstName(), ""));
            surname.setText(Objects.toString(mailboxConfiguration.getSurname(), ""));
            safeId.setText(Objects.toString(mailboxConfiguration.getSafeId(), ""));
            licenseCode.setText(Objects.toString(mailboxConfiguration.getLicenseCode(), ""));
            certificatePath.setText(Objects.toString(mailboxConfiguration.getCertificateFilepath(), ""));
            String settingsHeaderText = resources.getString("settings.header");
              settingsHeader.setText(MessageFormat.format(settingsHeaderText, mailboxConfiguration.getMailboxType().getType()));
            // The saved flags are boxed and may be null. They default to unzipped on and zipped
            // off, and the defaults are written back so that validateAll's comparison with
            // getSaveUnzipped/getSaveZipped never unboxes a null.
            Boolean unzippedFolderSelection = mailboxConfiguration.getSaveUnzipped();
            Boolean zippedFolderSelection = mailboxConfiguration.getSaveZipped();
            if(unzippedFolderSelection == null) {
              unzippedFolderSelection = true;
              mailboxConfiguration.setSaveUnzipped(true);
            }
            if(zippedFolderSelection == null) {
              zippedFolderSelection = false;
              mailboxConfiguration.setSaveZipped(false);
            }

            // These branches only show sections and tick boxes. A section that is not selected
            // keeps the visibility its FXML gives it.
            if(unzippedFolderSelection) {
              unzippedFolderSection.setVisible(true);
              unzippedFolderSection.setManaged(true);
              if(unzippedCheckBox != null) {
                unzippedCheckBox.setSelected(true);
              }
              filePath.setText(mailboxConfiguration.getSaveFilePath());
            }
            if(zippedFolderSelection) {
              zippedFolderSection.setVisible(true);
              zippedFolderSection.setManaged(true);
              if(zipFileCheckBox != null) {
                zipFileCheckBox.setSelected(true);
              }
              zippedfilePath.setText(mailboxConfiguration.getSaveZipFilePath());
            }
            // With no stored folder names, the comma-separated default from AppConfig is split
            // without trimming. For example, "a,b" gives ["a","b"]. The result is stored back so
            // later edits start from it.
            List<String> configuredFolderNames = mailboxConfiguration.getMessageFolderNames();
            if (null == configuredFolderNames) {
              configuredFolderNames = Arrays.asList(AppConfig.getInstance().getMessageFormat().split(","));
              mailboxConfiguration.setMessageFolderNames(configuredFolderNames);
            }

            String messageFolderNamePreview = MessageFolderName.buildMessageFolderNamePreview(configuredFolderNames);
            previewField.setText(messageFolderNamePreview);

            // The contract-info and archival tabs hide Save and Delete. The archival tab also
            // hides Cancel, which is only shown again when a tab other than those two is selected.
            tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
                if(newTab != contractInfoTab && newTab != archivalStatusTab) {
                    saveButton.setVisible(true);
                    deleteButton.setVisible(true);
                    cancelButton.setVisible(true);
                } else {
                    if (newTab == archivalStatusTab) {
                        cancelButton.setVisible(false);
                    }
                    saveButton.setVisible(false);
                    deleteButton.setVisible(false);
                }
            });
            // Each keystroke revalidates the path and updates its error label. This does not
            // change the Save button's state.
            if (filePath != null) {
              filePath.textProperty().addListener((observable, oldValue, newValue) -> {
                validatePath(newValue,unzippedPathErrorLabel);
              });
            }
            if (zippedfilePath != null) {
              zippedfilePath.textProperty().addListener((observable, oldValue, newValue) -> {
                validatePath(newValue, zippedPathErrorLabel);
              });
            }
            // The result is ignored here. The call syncs checkbox state into the configuration and
            // fills the path error labels.
            validateAll();

          // Message ID column: wrapping text cells
          messageIdColumn.setCellValueFactory(cellData -> {
            String[] row = cellData.getValue();
            String value = row.length > 3 ? row[3] : "";
            return new SimpleStringProperty(value);
          });
          // A Text graphic is used instead of the cell's own label so that long IDs wrap across
          // lines.
          messageIdColumn.setCellFactory(column -> {
            return new TableCell<>() {
              private final Text text = new Text();

              {
                // The wrap width follows the column width minus 10 pixels of padding. For example,
                // a 200-pixel column wraps at 190.
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(10));
                setGraphic(text);
              }

              @Override
              protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty or null items must clear the old
                // text.
                if (empty || item == null) {
                  text.setText(null);
                } else {
                  text.setText(item);
                }
              }
            };
          });

          // Date column
          dateColumn.setCellValueFactory(cellData -> {
            String[] row = cellData.getValue();
            // The raw timestamp is shown through FailedArchiveService.formatDate. The table sorts
            // on the raw value, not this formatted one.
            String value = row.length > 1 ? failedArchiveService.formatDate(row[1]) : "";
            return new SimpleStringProperty(value);
          });

          // Correspondent column: wrapping text cells
          correspondentColumn.setCellValueFactory(cellData -> {
            String[] row = cellData.getValue();
            String value = row.length > 2 ? row[2] : "";
            return new SimpleStringProperty(value);
          });
          correspondentColumn.setCellFactory(column -> {
            return new TableCell<>() {
              private final Text text = new Text();

              {
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(10));
                setGraphic(text);
              }

              @Override
              protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                  text.setText(null);
                } else {
                  text.setText(item);
                }
              }
            };
          });

          // Load failed messages when archival status tab is opened
          archivalStatusTab.setOnSelectionChanged(e -> {
            if (archivalStatusTab.isSelected()) {
              loadFailedMessages();
            }
          });

          // Pre-select archival status tab if requested
          if (openArchivalStatusTab) {
            tabPane.getSelectionModel().select(archivalStatusTab);
          }

          updateForgetLoginSection();
          updateConfidentialMessagesSection();
      }
  }

  /**
   * The whole section, the change button's parent node, is shown only for BEN and BEA mailboxes.
   * The show-password button also needs the ARCHIVE_ENCRYPTED option. It returns early if the view
   * lacks either button.
   */
  private void updateConfidentialMessagesSection() {
    if (changeConfidentialMessagesButton == null || showConfidentialPasswordButton == null) {
      return;
    }

    boolean showSection = MailboxType.BEN.equals(mailboxConfiguration.getMailboxType())
        || MailboxType.BEA.equals(mailboxConfiguration.getMailboxType());
    changeConfidentialMessagesButton.getParent().setVisible(showSection);
    changeConfidentialMessagesButton.getParent().setManaged(showSection);

    boolean showPasswordButton = showSection
        && ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED.equals(mailboxConfiguration.getConfidentialMessageArchivingOption());
    setNodeVisibility(showConfidentialPasswordButton, showPasswordButton);
  }

  /**
   * Decides whether a stored login exists that can be forgotten. Any exception from storage hides
   * the section and logs a warning instead of breaking the screen.
   */
  private void updateForgetLoginSection() {
    boolean showForgetLoginSection;
    String contractId = mailboxConfiguration.getContractId();
    try {
      if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
        // BEA mailboxes need a non-blank contract ID and a stored PIN. Blank IDs are rejected
        // before storage is queried.
        showForgetLoginSection = StringUtils.isNotBlank(contractId)
            && SecureStorageService.create().retrievePin(contractId).isPresent();
      } else {
        // Other mailbox types show the section if either a PIN or a BEN password is stored for the
        // contract ID.
        showForgetLoginSection = SecureStorageService.create().retrievePin(contractId).isPresent()
            || SecureStorageService.create().retrieveBenPassword(contractId).isPresent();
      }
    } catch (Exception e) {
      showForgetLoginSection = false;
      LOGGER.warn("Could not check stored PIN for contract {}", contractId, e);
    }
    forgetLoginSection.setVisible(showForgetLoginSection);
    forgetLoginSection.setManaged(showForgetLoginSection);
  }

  /**
   * A missing file and an empty file both count as success, so the success view appears with no
   * table.
   */
  private void loadFailedMessages() {
    File failedFile = failedArchiveService.getFailedArchiveFile(mailboxConfiguration);
    if (failedFile == null || !failedFile.exists()) {
      showSuccessView();
      return;
    }
    List<String[]> rows = failedArchiveService.readFailedMessages(failedFile);
    if (rows.isEmpty()) {
      showSuccessView();
      return;
    }
    showFailedMessages(rows);
  }

  private void showSuccessView() {
    failedMessagesTableView.setVisible(false);
    failedMessagesTableView.setManaged(false);
    errorDescriptionBox.setVisible(false);
    errorDescriptionBox.setManaged(false);
    archivalInfoBox.setVisible(true);
    archivalInfoBox.setManaged(true);
    downloadForgetButton.setVisible(false);
    ignoreButton.setVisible(false);
  }

  /**
   * Shows the table and error text and hides the success box. It does not change the visibility of
   * the action buttons.
   */
  private void showFailedMessages(List<String[]> rows) {
    // Sort by date descending (index 1 is the date, newest first)
    rows.sort((a, b) -> b[1].compareTo(a[1]));
    ObservableList<String[]> tableRows = FXCollections.observableArrayList(rows);
    failedMessagesTableView.setItems(tableRows);
    failedMessagesTableView.setVisible(true);
    failedMessagesTableView.setManaged(true);
    errorDescriptionBox.setVisible(true);
    errorDescriptionBox.setManaged(true);
    archivalInfoBox.setVisible(false);
    archivalInfoBox.setManaged(false);
  }

  @FXML
  public void deleteConfiguration (ActionEvent event){
      settingsStage = getStageFromEvent(event);
      settingsDialogs.showDeletionDialog(this);
  }

  @FXML
  public void closeDeletionDialog(ActionEvent event){
    // Closes only the dialog stage. The settings window and its configuration stay unchanged.
    getStageFromEvent(event).close();
  }

  @FXML
  public void deleteMailboxConfiguration (ActionEvent event) throws IOException {
    // Removes every configuration whose license code matches, including duplicates.
    // StringUtils.equals treats two nulls as equal, so a null code removes all entries with a null
    // code.
    ConfigurationData.getInstance().getMailboxConfigurations().removeIf(c -> StringUtils.equals(c.getLicenseCode(), mailboxConfiguration.getLicenseCode()));
    ConfigurationService configurationService = new ConfigurationService();
    // The remaining list is persisted before any window closes. An IOException here leaves the
    // dialog open.
    configurationService.saveFydloxConfigurationList(ConfigurationData.getInstance().getMailboxConfigurations());
    getStageFromEvent(event).close();
      // settingsStage is null if this handler runs without deleteConfiguration having run on this
      // instance. In that case only the dialog closes.
      if (settingsStage != null) {
          settingsDialogs.navigateToMailboxList(settingsStage);
      }
  }

  @FXML
  public void navigateToMailboxList(ActionEvent event){
      settingsDialogs.navigateToMailboxList(getStageFromEvent(event));
  }

  /**
   * Writes the form into the configuration and persists the full list. An unchecked format has its
   * path cleared to null, so re-ticking it later starts with an empty path in the saved data.
   */
  @FXML
  public void saveSettings ()throws IOException {
    ConfigurationService configurationService = new ConfigurationService();
    if(zipFileCheckBox.isSelected()) {
      mailboxConfiguration.setSaveZipped(true);
      mailboxConfiguration.setSaveZipFilePath(zippedfilePath.getText());
    } else {
      mailboxConfiguration.setSaveZipped(false);
      mailboxConfiguration.setSaveZipFilePath(null);
    }

    if(unzippedCheckBox.isSelected()) {
      mailboxConfiguration.setSaveUnzipped(true);
      mailboxConfiguration.setSaveFilePath(filePath.getText());
    } else  {
      mailboxConfiguration.setSaveUnzipped(false);
      mailboxConfiguration.setSaveFilePath(null);
    }

    mailboxConfiguration.setCertificateFilepath(certificatePath.getText());
    configurationService.saveFydloxConfigurationList(ConfigurationData.getInstance().getMailboxConfigurations());
    // Re-evaluates validity after saving, so the Save button reflects the current form.
    enableSaveButton();
  }

  /**
   * Shared by both browse handlers. The text field passed in decides which saved path seeds the
   * chooser and which field receives the result.
   */
  @FXML
  public void chooseDirectory(ActionEvent event,TextField textField) {
    Stage stage = getStageFromEvent(event);

    DirectoryChooser directoryChooser = new DirectoryChooser();

    // The starting folder comes from the saved configuration, not the current text. It is applied
    // only if it names an existing directory.
    String initialDirName = (textField == zippedfilePath) ? mailboxConfiguration.getSaveZipFilePath() : mailboxConfiguration.getSaveFilePath();
    if (StringUtils.isNotBlank(initialDirName)) {
      File initialDir = new File(initialDirName);
      if (initialDir.isDirectory()) {
        directoryChooser.setInitialDirectory(initialDir);
      }
    }

    // Cancelling returns null and leaves the field unchanged. A new value fires the field's
    // validation listener.
    File selectedDirectory = directoryChooser.showDialog(stage);

    if (selectedDirectory != null) {
      String newDirPath = selectedDirectory.getPath();
      textField.setText(newDirPath);
    }
  }

  /**
   * Opens the default mail client with a prepared subject. If the desktop does not support mail,
   * nothing happens and no message is shown.
   */
  @FXML
  void openSupportInternetPage() throws URISyntaxException, IOException {
    Desktop desktop = Desktop.getDesktop();

    if (desktop.isSupported(Desktop.Action.MAIL)) {
      URI mailto = new URI("mailto:support@mail.example?subject=Fydlox%20Problem");
      desktop.mail(mailto);
    }
  }

    /**
     * Only Enter or Space trigger the action. The event is consumed so it is not handled again
     * further up.
     */
    @FXML
    void openSupportInternetPageKey(KeyEvent event) throws URISyntaxException, IOException {
        if (isKeyboardActivation(event)) {
            openSupportInternetPage();
            event.consume();
        }
    }

    @FXML
    public void openReportProblemDialog() {
        errorDialogs.showReportProblemDialog();
    }

    /**
     * BEN mailboxes pick a certificate directory and check it against the holder's name. Other
     * types use the inherited file chooser.
     */
    @FXML
    public void selectCertificate(ActionEvent event) {
        Stage stage = getStageFromEvent(event);
        if(MailboxType.BEN.equals(mailboxConfiguration.getMailboxType())) {
            DirectoryChooser directoryChooser = new DirectoryChooser();

          File selectedDirectory = directoryChooser.showDialog(stage);
          if (selectedDirectory != null) {
            String newDirPath = selectedDirectory.getPath();
            // With both name parts blank, the chosen path goes into the field at once. The
            // name-matching checks below still run afterward.
            if (StringUtils.isBlank(mailboxConfiguration.getFirstName()) && StringUtils.isBlank(mailboxConfiguration.getSurname())) {
              certificatePath.setText(newDirPath);
              enableSaveButton();
            }
            // Joins the first name and surname with one space. That string is what the directory
            // checks match against.
            String notaryName = mailboxConfiguration.getFirstName() + " " +  mailboxConfiguration.getSurname();
              // Order of checks: the folder itself matches the name (check read access); otherwise
              // a valid folder for another person (mismatch error); otherwise a matching subfolder
              // (missing-certificate error if none).
              if (BenCertificateDirectoryService.doesDirectoryMatchNotary(selectedDirectory, notaryName)) {
                  if (BenCertificateDirectoryService.confirmReadPermissions(selectedDirectory)) {
                      certificatePath.setText(newDirPath);
                      enableSaveButton();
                  } else {
                      errorDialogs.showErrorDialogDialog("permission.error.title",
                              "ben.certificate.read.disallowed");
                  }
                  return;
              }

              // A valid structure here means the folder belongs to someone else, because the name
              // match above already failed.
              if (BenCertificateDirectoryService.isDirectoryStructureValid(selectedDirectory)) {
                  errorDialogs.showErrorDialogDialog(
                          "Ausgewählter Ordner passt nicht zur SAFE-ID",
                          "Die eingegebene SAFE-ID gehört " +
                                  mailboxConfiguration.getDisplayName() +
                                  ", aber der ausgewählte Ordner nicht.",
                          false);
                  return;
              }

              File childDirectory = BenCertificateDirectoryService.findSubdirectoryMatchingNotary(
                      selectedDirectory,  notaryName);

              if (childDirectory == null) {
                  errorDialogs.showErrorDialogDialog("ben.missing.certificate.title",
                          "ben.missing.certificate.message", true);
                  return;
              }

              if (BenCertificateDirectoryService.confirmReadPermissions(childDirectory)) {
                  certificatePath.setText(newDirPath);
                  enableSaveButton();
                  // Overwrites the field just set with the matching subfolder's path and also
                  // stores it in the configuration. The subfolder path is what remains shown.
                  updateDirectory(childDirectory);
              } else {
                  errorDialogs.showErrorDialogDialog("permission.error.title",
                          "ben.certificate.read.disallowed");
              }
          }
        } else {
            // The inherited overload returns null on cancel, and the field is then left as it was.
            File certificate = selectCertificate(mailboxConfiguration, stage);
            if (certificate != null){
                certificatePath.setText(certificate.getPath());
                enableSaveButton();
            }
        }
    }

    /**
     * These three actions differ only in the EmailReason passed to sendEmail.
     */
    @FXML
    public void changeMailAddress(){
      sendEmail(UserConstants.EmailReason.EDIT);
    }

    @FXML
    void changeMailAddressKey(KeyEvent event) {
        if (isKeyboardActivation(event)) {
            changeMailAddress();
            event.consume();
        }
    }

    @FXML
    public void terminateContract(){
      sendEmail(UserConstants.EmailReason.TERMINATE);
    }

    @FXML
    void terminateContractKey(KeyEvent event) {
        if (isKeyboardActivation(event)) {
            terminateContract();
            event.consume();
        }
    }

    @FXML
    public void viewInvoice(){
      sendEmail(UserConstants.EmailReason.VIEW);
    }

    @FXML
    void viewInvoiceKey(KeyEvent event) {
        if (isKeyboardActivation(event)) {
            viewInvoice();
            event.consume();
        }
    }

    /**
     * The mouse and keyboard variants resolve the stage from their event and share the private
     * overload below.
     */
    @FXML
    void editFolderNames(MouseEvent event) {
      Stage stage = getStageFromEvent(event);
      editFolderNames(stage);
    }

    @FXML
    void editFolderNamesKey(KeyEvent event) {
        if (isKeyboardActivation(event)) {
            Stage stage = getStageFromEvent(event);
            editFolderNames(stage);
            event.consume();
        }
    }

    /**
     * Replaces the current scene's root with the folder-name editor instead of opening a new
     * window. The editor edits the same configuration object.
     */
    private void editFolderNames(Stage stage) {
        String editFolderNamesFxml = "/fxml/setup/EditFolderNameConfiguration.fxml";
        try {
            EditMessageFolderConfigurationController controller =
                    new EditMessageFolderConfigurationController(mailboxConfiguration);
            // The origin marks that the editor was opened from the settings screen.
            controller.setOrigin("Settings");
            stage.getScene().setRoot(baseDialog.getParentPane(editFolderNamesFxml, controller, stage));
            baseDialog.markStageAsParent(stage);
        } catch (IOException e) {
            LOGGER.error("Failed to navigate to EditNameConfiguration. ", e);
            // A failure to load the editor is logged, then rethrown unchecked, because an FXML
            // handler cannot declare IOException here.
            throw new RuntimeException(e);
        }
    }


    /**
     * Shows each path section only when its box is ticked and warns when neither format is chosen,
     * then re-checks whether saving is allowed.
     */
    @FXML
  void checkBoxAction(ActionEvent actionEvent) {
    boolean unzippedSelected = unzippedCheckBox.isSelected();
    boolean zippedSelected = zipFileCheckBox.isSelected();
    setNodeVisibility(unzippedFolderSection, unzippedSelected);
    setNodeVisibility(zippedFolderSection, zippedSelected);
    setNodeVisibility(downloadFormatWarningLabel, !unzippedSelected && !zippedSelected);
    enableSaveButton();
  }

    /**
     * Setting managed along with visible makes a hidden node give up its layout space.
     */
    private void setNodeVisibility(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private boolean isKeyboardActivation(KeyEvent event) {
        return event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE;
    }

  /**
   * The Save state is refreshed even when the chooser was cancelled.
   */
  @FXML
  void browseUnzippedFolderAction(ActionEvent actionEvent) {
    chooseDirectory(actionEvent, filePath);
    enableSaveButton();
  }

  @FXML
  void browseZippedFileAction(ActionEvent actionEvent) {
    chooseDirectory(actionEvent, zippedfilePath);
    enableSaveButton();
  }

  /**
   * The request runs on a new background thread. A progress dialog appears while it runs, then a
   * success or failure dialog. Any exception is logged and counts as a failure.
   */
  private void sendEmail(UserConstants.EmailReason reason) {
    Task task = new Task<Boolean>() {
      @Override
      protected Boolean call() {
        // The client is closed by try-with-resources after each request. The switch covers every
        // EmailReason used by the three handlers.
        try (BillWerkApis billWerkApis = new BillWerkApis()) {
          return switch (reason) {
              case EDIT ->
                  billWerkApis.requestEmail(mailboxConfiguration.getContractId(), UserConstants.EmailReason.EDIT);
              case VIEW -> billWerkApis.requestEmail(mailboxConfiguration.getContractId(), UserConstants.EmailReason.VIEW);
              case TERMINATE -> billWerkApis.requestEmail(mailboxConfiguration.getContractId(), UserConstants.EmailReason.TERMINATE);
          };
        } catch (Exception e) {
          LOGGER.error("an exception occurred during sending mail.",e);
        }
        return Boolean.FALSE;
      }
    };
    // Task event handlers already run on the JavaFX thread. runLater only defers the dialog to a
    // later pulse.
    task.setOnRunning(e -> Platform.runLater(() -> infoDialogs.showSendingEmailDialog()));
    task.setOnSucceeded(e -> {
      boolean sentSuccessful = (Boolean) task.getValue();
      if (sentSuccessful) {
        Platform.runLater(() -> infoDialogs.showSentSuccess());
      } else {
        Platform.runLater(() -> infoDialogs.showSentFailure());
      }
    });
    // The thread is not a daemon, so a pending request keeps running even if the window closes.
    Thread thread = new Thread(task);
    thread.start();
  }

  /**
   * Save is enabled only when validateAll passes.
   */
  private void enableSaveButton(){
    saveButton.setDisable(!validateAll());
  }

  /**
   * Besides validating, this copies checkbox states and path texts into the configuration, so the
   * object changes before Save is pressed. At least one format must be ticked, and each ticked
   * format's path must pass validatePath.
   */
  private boolean validateAll() {
    // The saved flag is unboxed here, which relies on initialize having replaced any null.
    if (unzippedCheckBox.isSelected() != mailboxConfiguration.getSaveUnzipped()) {
      mailboxConfiguration.setSaveUnzipped(unzippedCheckBox.isSelected());
    }

    if (zipFileCheckBox.isSelected() != mailboxConfiguration.getSaveZipped()){
      mailboxConfiguration.setSaveZipped(zipFileCheckBox.isSelected());
    }

    boolean isValid = unzippedCheckBox.isSelected() || zipFileCheckBox.isSelected();
    if (unzippedCheckBox.isSelected()) {
      // Paths are compared ignoring case, so a change only in letter case is not copied into the
      // configuration.
      if (!StringUtils.equalsIgnoreCase(filePath.getText(), mailboxConfiguration.getSaveFilePath())) {
        mailboxConfiguration.setSaveFilePath(filePath.getText());
      }

      // Because of &&, once a check fails the later validatePath calls are skipped in this pass,
      // and their error labels are not refreshed. For example, with only the unzipped box ticked
      // and a failing path, the result is false.
      isValid = isValid && validatePath(filePath.textProperty().getValue(), unzippedPathErrorLabel);
    }

    if (zipFileCheckBox.isSelected()) {
      if(!StringUtils.equalsIgnoreCase(zippedfilePath.getText(), mailboxConfiguration.getSaveZipFilePath())) {
        mailboxConfiguration.setSaveZipFilePath(zippedfilePath.getText());
      }

      isValid = isValid && validatePath(zippedfilePath.textProperty().getValue(), zippedPathErrorLabel);
    }

    return isValid;
  }

  /**
   * A null directory clears both the field and the saved path. Otherwise both get the same path.
   */
  private void updateDirectory(File selectedDirectory) {
    if (selectedDirectory == null) {
      certificatePath.setText("");
      mailboxConfiguration.setCertificateFilepath(null);
      return;
    }

    certificatePath.setText(selectedDirectory.getPath());
    mailboxConfiguration.setCertificateFilepath(selectedDirectory.getPath());
  }

  /**
   * Reads the failed rows and asks where to save them. The failed-archive file is deleted only if
   * the export reports success.
   */
  @FXML
  private void handleDownloadAndForget() {
    File failedFile = failedArchiveService.getFailedArchiveFile(mailboxConfiguration);
    if (failedFile == null || !failedFile.exists()) {
      showSuccessView();
      return;
    }
    List<String[]> rows = failedArchiveService.readFailedMessages(failedFile);
    // A cancelled chooser or a failed write returns false, which leaves the file, the table and
    // the buttons untouched.
    boolean exported = exportToExcel(rows);
    if (exported) {
      // The delete result is not checked. The view switches to success either way.
      failedFile.delete();
      showSuccessView();
      downloadForgetButton.setDisable(true);
      ignoreButton.setDisable(true);
    }
  }

  /**
   * Deletes the failed-archive file without exporting. It still shows success and disables both
   * actions when there is no file.
   */
  @FXML
  private void handleIgnore() {
    File failedFile = failedArchiveService.getFailedArchiveFile(mailboxConfiguration);
    if (failedFile != null && failedFile.exists()) {
      failedFile.delete();
    }
    showSuccessView();
    downloadForgetButton.setDisable(true);
    ignoreButton.setDisable(true);
  }

  /**
   * Does nothing for a blank contract ID. Otherwise it removes the stored credentials and
   * refreshes the section, which should then hide.
   */
  @FXML
  private void forgetLogin() {
    String contractId = mailboxConfiguration.getContractId();
    if (StringUtils.isNotBlank(contractId)) {
      SecureStorageService.create().deleteStoredCredentials(contractId);
      updateForgetLoginSection();
    }
  }

  /**
   * The section is refreshed right after the dialog call returns, so a changed archiving option
   * shows or hides the password button.
   */
  @FXML
  private void changeConfidentialMessagesOption() {
    settingsDialogs.showConfidentialMessagesDialog(mailboxConfiguration);
    updateConfidentialMessagesSection();
  }

  /**
   * Login runs first on the JavaFX thread, and a failed or refused login stops here. Only the
   * password lookup runs in the background.
   */
  @FXML
  private void showConfidentialPassword() {
    if (!authenticateForConfidentialPassword()) {
      return;
    }

    // The result goes to the dialog in the success handler. An exception in call reaches the
    // failure handler, which logs it and shows a technical error.
    Task<String> retrievePasswordTask = new Task<>() {
      @Override
      protected String call() {
        return new ConfidentialPasswordService(SecureStorageService.create())
            .retrieveConfidentialPassword(mailboxConfiguration);
      }
    };

    retrievePasswordTask.setOnSucceeded(event -> new ShowConfidentialPasswordDialogs()
        .showConfidentialPasswordDialog(retrievePasswordTask.getValue()));
    retrievePasswordTask.setOnFailed(event -> {
      LOGGER.error("Failed to retrieve confidential password for contract {}",
          mailboxConfiguration.getContractId(), retrievePasswordTask.getException());
      errorDialogs.showErrorDialogDialog("verification.error.title", "technical.error");
    });

    // The named daemon thread does not keep the application alive if the window closes during the
    // lookup.
    Thread thread = new Thread(retrievePasswordTask, "confidential-password-retrieval");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * BEA mailboxes only need a successful login. Every other type goes through the BEN login and
   * must also be a notary.
   */
  private boolean authenticateForConfidentialPassword() {
    if (MailboxType.BEA.equals(mailboxConfiguration.getMailboxType())) {
      BeaLoginController loginController = new LoginDialogs().showBeaLoginDialog(mailboxConfiguration);
      return loginController.isLoggedIn();
    }

    BenLoginController loginController = new LoginDialogs().showBenLoginDialog(mailboxConfiguration);
    if (!loginController.isLoggedIn()) {
      return false;
    }
    // A logged-in non-notary gets an explanatory message and is refused.
    if (!loginController.isNotary()) {
      new MessageDialogs().showMessageDialog("notary.required.title", "notary.required.message");
      return false;
    }
    return true;
  }

  /**
   * Writes a semicolon-separated CSV file with a header row and one line per failed message,
   * joining each row's fields in their stored order. Returns true only if the whole file was
   * written.
   */
  private boolean exportToExcel(List<String[]> rows) {
    FileChooser chooser = new FileChooser();
    // Today's date in day_month_year form makes the suggested file name unique per day.
    String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd_MM_yyyy"));
    chooser.setInitialFileName("Nicht_archivierte_Nachrichten_" + date + ".csv");
    File file = chooser.showSaveDialog(downloadForgetButton.getScene().getWindow());
    if (file == null) {
      return false;
    }
    // try-with-resources closes the writer. A FileNotFoundException from opening the file is
    // caught below and returns false.
    try (PrintWriter writer = new PrintWriter(file)) {
      writer.println("Richtung;Zeitstempel;Korrespondent;Nachricht-ID");
      rows.forEach(row -> writer.println(String.join(";", row)));
      // PrintWriter does not throw on write errors, so checkError is the only way to detect a
      // failed write.
      if (writer.checkError()) {
        LOGGER.error("Export failed while writing {}", file);
        return false;
      }
      return true;
    } catch (Exception e) {
      LOGGER.error("Export failed", e);
      return false;
    }
  }
}
