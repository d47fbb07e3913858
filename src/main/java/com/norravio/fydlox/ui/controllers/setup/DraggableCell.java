package com.norravio.fydlox.ui.controllers.setup;

import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.dto.MessageFolder;
import com.norravio.fydlox.ui.IconLoader;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

/**
 * List cell for one MessageFolder: a drag handle plus a checkbox whose text is the folder key;
 * dragging a cell onto another moves that folder to the target index and rebuilds the preview.
 */
public class DraggableCell extends ListCell<MessageFolder> {
    private final CheckBox checkBox;
    private final HBox content;

    public DraggableCell(Label previewField, ObservableList<MessageFolder> messageNameList,
                         Button saveButton, EditMessageFolderConfigurationController controller, HBox warningBox) {
        // Initialize checkbox and content layout
        checkBox = new CheckBox();
        content = new HBox();
        content.setSpacing(10); // Set consistent spacing between checkbox and drag icon
        content.setAlignment(Pos.CENTER_LEFT); // Align items vertically centered and left-aligned

        // Create drag handle using SVG
        ImageView dragHandle = IconLoader.createImageView("/icons/drag_drop.svg", 12, 12);
        dragHandle.setPreserveRatio(true);

        // Add drag handle and checkbox to the layout
        content.getChildren().addAll(dragHandle, checkBox);

        // Handle checkbox selection change
        checkBox.selectedProperty().addListener((observable, wasSelected, isNowSelected) -> {
            if (getItem() != null) {
                getItem().setSelected(isNowSelected); // Update MessageFolder's selected property
                updatePreviewField(messageNameList, previewField, warningBox); // Update the preview field
                if (null != controller) {
                    controller.updateSaveButtonState();
                }
            }
        });

        // Handle drag-and-drop events
        setOnDragDetected(event -> {
            if (getItem() == null) {
                return;
            }
            // Enable dragging of the selected item
            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(getItem().getKey()); // Set the MessageFolder's key as drag content
            dragboard.setContent(clipboardContent);
            event.consume();
        });

        setOnDragOver(event -> {
            // Allow only between valid source and destination
            if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.MOVE); // Accept drop
            }
            event.consume();
        });

        setOnDragDropped(event -> {
            if (event.getDragboard().hasString()) {
                String draggedKey = event.getDragboard().getString();
                // Index of the cell under the pointer; for empty cells below the last item this
                // can exceed the list size, hence the clamp below.
                int dropIndex = getIndex(); // Target drop location
                // Folders are matched by key, so duplicate keys would always move the first match.
                MessageFolder draggedItem = findMessageFolderByKey(messageNameList, draggedKey);

                if (draggedItem != null) {
                    // Move the dragged item to the target location
                    messageNameList.remove(draggedItem);
                    // Empty cells below the last item drop at the end of the list
                    messageNameList.add(Math.min(dropIndex, messageNameList.size()), draggedItem);

                    // Update UI and data state
                    updatePreviewField(messageNameList, previewField, warningBox); // Update preview
                    // The ListView gets a copy, so later drags still edit messageNameList while
                    // saving reads listView.getItems(); select-all changes stay visible in both
                    // because the MessageFolder objects are shared.
                    getListView().setItems(FXCollections.observableArrayList(messageNameList)); // Refresh the ListView
                    if (null != controller) {
                        controller.updateSaveButtonState();
                    }
                    event.setDropCompleted(true);
                }
            } else {
                event.setDropCompleted(false);
            }
            event.consume();
        });

        setOnDragDone(event -> {
            getListView().refresh();
        });
    }

    @Override
    protected void updateItem(MessageFolder item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty && item != null) {
            checkBox.setText(item.getKey());
            checkBox.setSelected(item.isSelected());
            setGraphic(content);
        } else {
            setText(null);
            setGraphic(null);
        }
    }

    /**
     * Joins the values of selected folders in list order with "_", e.g. "Mein-Name_Betreff" for
     * two selected items; an empty selection gives an empty preview.
     */
    public static void updatePreviewField(ObservableList<MessageFolder> items, Label previewField, HBox warningBox) {
        StringBuilder previewText = new StringBuilder();
        int totalCharCount= 0;
        for (MessageFolder item : items) {
            if (item.isSelected()) {
                previewText.append(item.getValue()).append("_");
                // Access the enum based on the label
                MessageFolderName folderName = MessageFolderName.fromString(item.getLabel());
                if (folderName != null) {
                    totalCharCount += folderName.getCharCount(); // Accumulate total character count
                }
            }
        }
        // Remove the last underscore only if there is some text
        if (!previewText.isEmpty()) {
            previewText.deleteCharAt(previewText.length() - 1);
        }
        previewField.setText(previewText.toString().trim());
        // Show warning if totalCharCount is 72 or more
        if (totalCharCount >= 72) {
            warningBox.setVisible(true);
        } else {
            warningBox.setVisible(false);
        }
    }

    private MessageFolder findMessageFolderByKey(ObservableList<MessageFolder> items, String key) {
        return items.stream().filter(item -> item.getKey().equals(key)).findFirst().orElse(null);
    }
}
