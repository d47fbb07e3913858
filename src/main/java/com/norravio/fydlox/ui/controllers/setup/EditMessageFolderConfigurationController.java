/*
 * Lets the user choose which message attributes make up a message folder name and in what order,
 * and stores that choice in the mailbox configuration. initialize builds the ten candidate
 * folders, moves the stored ones to the top and ticks them, then gives each list row a
 * DraggableCell that shares messageNameList, the preview label and this controller. Ticking,
 * dragging or using "Select All" rebuilds the preview text. updateSaveButtonState compares that
 * text with the preview captured at startup, so saving is enabled only when the visible result has
 * changed.
 */
package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.dto.MessageFolder;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditMessageFolderConfigurationController extends BaseSetupController {

    @FXML
    Text editNameTitle;

    @FXML
    Text editNameTextField;

    @FXML
    Label previewField;

    @FXML
    Label headingElement;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    @FXML
    private ListView<MessageFolder> listView;

    @FXML
    private CheckBox selectAll;

    @FXML
    private HBox warningBox;

    @FXML
    ImageView folderIcon;

    @FXML
    ImageView infoIcon;

    ObservableList<MessageFolder> messageNameList;

    MailboxConfiguration mailboxConfiguration;

    SettingsDialogs settingsDialogs = new SettingsDialogs();

    private String origin;
    private String initialPreviewText;

    protected static final Logger LOGGER = LogManager.getLogger(EditMessageFolderConfigurationController.class);

    /**
     * Only the configuration is stored here; the FXML fields are still null until the loader
     * injects them and calls initialize.
     */
    public EditMessageFolderConfigurationController(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    /**
     * The icon and list setup each check for null, so the method also works with a layout that
     * lacks those nodes.
     */
    @FXML
    void initialize() {
        // Load and set the folder icon
        if (folderIcon != null) {
            Image image = IconLoader.loadImage("/icons/folder.svg", 20, 20);
            folderIcon.setImage(image);
        }

        if(infoIcon != null) {
            infoIcon.setImage(IconLoader.loadImage("/icons/info.svg", 16, 16));
        }

        // Without a list view the method returns early, so messageNameList stays null and no
        // preview or save state is set up.
        if (listView == null)
            return;

        //Ordered for not preselected list
        messageNameList = FXCollections.observableArrayList(
                new MessageFolder(resources.getString("key.ownName"), "ownName", "Mein-Name", false),
                new MessageFolder(resources.getString("key.externalName"), "externalName", "Externer-Name", false),
                new MessageFolder(resources.getString("key.subject"), "subject", "Nachrichtenbetreff", false),
                new MessageFolder(resources.getString("key.ownRef"), "ownRef", "Eig-Aktenzeichen", false),
                new MessageFolder(resources.getString("key.externalRef"), "externalRef", "Ext-Aktenzeichen", false),
                new MessageFolder(resources.getString("key.number"), "number", "Verfahrensnummer", false),
                new MessageFolder(resources.getString("key.deliverTime"), "deliverTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm")), false),
                new MessageFolder(resources.getString("key.deliverDate"), "deliverDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), false),
                new MessageFolder(resources.getString("key.receiveTime"), "receiveTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm")), false),
                new MessageFolder(resources.getString("key.receiveDate"), "receiveDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), false)
        );

        // This runs before the "Select All" listener is added, so ticking that box for a fully
        // stored selection does not call handleSelectAll.
        initializeCheckboxStates();

        // Set the ListView items and custom ListCell logic
        listView.setItems(messageNameList);
        // Every cell gets the same list instance, so a drag or tick in any row changes this
        // controller's messageNameList directly.
        listView.setCellFactory(param -> new DraggableCell(previewField, messageNameList, saveButton, this, warningBox));

        // Set the initial preview field text
        DraggableCell.updatePreviewField(messageNameList, previewField, warningBox);
        // The start state includes the time and date sample values taken once above, so later
        // previews stay comparable with it.
        initialPreviewText = previewField.getText();
        updateSaveButtonState(); // Ensure the button remains disabled initially

        // Add a listener to the "Select All" checkbox
        selectAll.selectedProperty().addListener((observable, wasSelected, isNowSelected) -> handleSelectAll(isNowSelected));
    }

    /**
     * Each folder is set to the same state, so unticking "Select All" also clears folders that
     * were stored as selected.
     */
    private void handleSelectAll(Boolean isNowSelected) {
        // Update the selection state of all items in the list based on this select all
        for (MessageFolder messageFolder : messageNameList) {
            // Changing the model alone does not move the cells' checkboxes, which only read
            // isSelected in updateItem; the refresh below brings them in line.
            messageFolder.setSelected(isNowSelected);
        }
        // Refresh the ListView to reflect the changes
        listView.refresh();
        // Update preview based on the selected items
        DraggableCell.updatePreviewField(messageNameList, previewField, warningBox);
        updateSaveButtonState();
    }

    /**
     * Stored labels decide both the selection and the order. For example, stored labels [B, A] on
     * a list A, B, C give B, A, C, with B and A ticked and C unticked.
     */
    private void initializeCheckboxStates() {
        List<String> savedKeys = mailboxConfiguration.getMessageFolderNames();
        ObservableList<MessageFolder> orderedList = FXCollections.observableArrayList();

        // Reorder messageNameList: Set selected items first in specified order
        for (String key : savedKeys) {
            // A stored label that matches no folder is skipped, and only the first folder with a
            // matching label is taken.
            messageNameList.stream()
                    .filter(folder -> folder.getLabel().equals(key))
                    .findFirst()
                    .ifPresent(folder -> {
                        folder.setSelected(true);
                        orderedList.add(folder);
                    });
        }

        // Add remaining unselected items
        messageNameList.stream()
                .filter(folder -> !savedKeys.contains(folder.getLabel()))
                .forEach(orderedList::add);

        // setAll replaces the contents of the same list object, so references to messageNameList
        // stay valid.
        messageNameList.setAll(orderedList);

        // Update "Select All" checkbox
        if(savedKeys.size() == messageNameList.size()) {
            // This compares counts only: the box is ticked when the number of stored labels equals
            // the number of folders.
            selectAll.setSelected(true);
        }
    }

    /**
     * Reads listView.getItems() because a drop in DraggableCell gives the list view a new copy in
     * the dragged order.
     */
    @FXML
    void saveMessageFolderNames() throws IOException {
        ConfigurationService configurationService = new ConfigurationService();
        // Keeps only ticked folders and stores their labels in the order shown, which is the order
        // of the folder name parts.
        mailboxConfiguration.setMessageFolderNames(listView.getItems().stream()
                .filter(MessageFolder::isSelected)
                .map(MessageFolder::getLabel)
                .collect(Collectors.toList()));
        // The whole configuration list from the ConfigurationData singleton is written, not only
        // this mailbox.
        configurationService.saveFydloxConfigurationList(ConfigurationData.getInstance().getMailboxConfigurations());
        // Disable the save button after saving
        saveButton.setDisable(true);
    }

    @FXML
    void navigateToBackScreen(ActionEvent event) {
        // A null or different origin goes to the settings screen; only "SaveNameConfiguration", in
        // any letter case, returns to the message-save step.
        if ("SaveNameConfiguration".equalsIgnoreCase(origin)) {
            setupDialogs.navigateToMessageSave(mailboxConfiguration);
        } else {
            Stage stage = getStageFromEvent(event);
            settingsDialogs.navigateToSettings(stage, mailboxConfiguration);
        }
    }

    /**
     * The save button is disabled whenever the preview equals the initial one, so reordering back
     * to the start state disables saving again.
     */
    void updateSaveButtonState() {
        // Check if the current preview text is different from the initial preview text
        saveButton.setDisable(StringUtils.equals(previewField.getText(), initialPreviewText));
    }

    /**
     * Must be set before the back action runs, or navigation falls back to settings.
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
