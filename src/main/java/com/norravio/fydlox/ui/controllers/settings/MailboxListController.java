package com.norravio.fydlox.ui.controllers.settings;

import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.services.ArchivingTask;
import com.norravio.fydlox.common.services.FailedArchiveService;
import com.norravio.fydlox.common.utilities.CsvHelper;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.common.utilities.TimeHelpers;
import com.norravio.fydlox.ui.IconLoader;
import com.norravio.fydlox.ui.controllers.BaseController;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;
import com.norravio.fydlox.ui.dialogs.SetupDialogs;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the configured mailboxes with status, actions and an optional panel of messages archived
 * today for mailboxes whose bell is selected.
 */
public class MailboxListController extends BaseController {

	@FXML
	private ListView<MailboxConfiguration> mailboxList;

	@FXML
	VBox archiveContainer;

	@FXML
	VBox archivedMessagesBox;

	@FXML
	HBox logoPane;

	ObservableList<MailboxConfiguration> mailboxListItems = FXCollections.observableArrayList();

	protected static final Logger LOGGER = LogManager.getLogger(MailboxListController.class);

	SettingsDialogs settingsDialogs = new SettingsDialogs();

	private final FailedArchiveService failedArchiveService = new FailedArchiveService();

	/**
	 * Identity-based set: a mailbox counts as selected only as the same object, regardless of how
	 * its equals is defined.
	 */
	Set<MailboxConfiguration> selectedMailboxes = Collections.newSetFromMap(new IdentityHashMap<>());

	private static final List<String> directionList = List.of(MessageDirection.inbound.getFolderName(), MessageDirection.outbound.getFolderName());


	/**
	 * Initialize the view. Load the logo icon and set up the mailbox list cells.
	 */
	@FXML
	void initialize() {
		if (logoPane != null) {
			ImageView imageView = (ImageView) logoPane.lookup("#logoIcon");
			Image image = IconLoader.loadImage("/icons/symbol_fydlox_2000.svg", 25, 25);
			imageView.setImage(image);
		}

		// Without the list there is nothing to set up; the logo above is still loaded first.
		if (mailboxList == null) {
			return;
		}

		hideArchivedMessagesList();

		mailboxListItems.setAll(ConfigurationData.getInstance().getMailboxConfigurations());

		mailboxList.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(MailboxConfiguration mailboxConfiguration, boolean empty) {
				super.updateItem(mailboxConfiguration, empty);

				// The stage is read on each update because the cell graphic is rebuilt every time
				// and its buttons need the current window.
				Stage stage = (Stage) mailboxList.getScene().getWindow();
				setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, null)));
				setStyle("-fx-padding: 10px;");

				// Empty or reused cells must clear their graphic, or stale mailbox rows would stay
				// visible.
				if (mailboxConfiguration == null || empty) {
					setText(null);
					setGraphic(null);
					return;

				}

				HBox hBox = new HBox();
				hBox.setAlignment(Pos.CENTER_LEFT);
				hBox.setSpacing(10);

				// Left: Icon as box
				ImageView boxIcon = IconLoader.createImageView("/icons/box.svg", 25, 25);
				hBox.getChildren().add(boxIcon);

				// Warning icon, opens the settings when archiving had errors
				Button warningButton = createButtonWithImage("/icons/warning_triangle.svg");
				warningButton.setOnAction(event -> {
					settingsDialogs.navigateToSettings(stage, mailboxConfiguration, true);
				});

				warningButton.setTooltip(new Tooltip(resources.getString("archiving.status")));


				// Middle: mailbox name, last retrieval time and archiving status
				VBox textContainer = new VBox();

				Pane spacer = new Pane();
				HBox.setHgrow(spacer, Priority.ALWAYS);

				String mailboxTitle = mailboxConfiguration.getMailboxType().getType() + " - " + FydloxUtility.getDisplayName(mailboxConfiguration);

				Text titleText = new Text(mailboxTitle);
				titleText.getStyleClass().add("bigger-text");
				titleText.setFont(new Font(15));

				Text lastRetrievalText = new Text();
				lastRetrievalText.textProperty().bind(mailboxConfiguration.getDateTimeBinding());
				lastRetrievalText.setFont(new Font(10));
				lastRetrievalText.getStyleClass().add("smaller-text");

				textContainer.setAlignment(Pos.CENTER_LEFT);

				ImageView loadingIcon = IconLoader.createImageView("/icons/loading_dots.gif", 35, 35);
				loadingIcon.visibleProperty().bind(mailboxConfiguration.getCurrentlyRetrievingMessage());
				loadingIcon.managedProperty().bind(mailboxConfiguration.getCurrentlyRetrievingMessage());

				Text successText = new Text(); // fills up with archiving.status.success, archiving.status.lastSuccess or archiving.status.incomplete
				successText.setFont(new Font(10));

				// Re-evaluated only when the retrieving flag changes; the error file is checked
				// again then, and old entries are pruned as a side effect.
				BooleanBinding hasErrorBinding = Bindings.createBooleanBinding(
						() -> hasArchivalErrors(mailboxConfiguration), // Call the helper method
						mailboxConfiguration.getCurrentlyRetrievingMessage()
				);

				// While retrieving, no status is shown. Otherwise errors take priority, then the
				// age of the last retrieval: older than 7 days is red, older than 2 days is
				// orange, otherwise green.
				successText.textProperty().bind(Bindings.createStringBinding(() -> {
							if (mailboxConfiguration.getCurrentlyRetrievingMessage().get()) {
								return "";
							} else if (hasErrorBinding.get()) {

								updateTextColor(successText, "smaller-text-red");
								return resources.getString("archiving.status.incomplete");

							} else {
								// The last retrieval time is parsed back from its display text; an
								// unparseable value shows no status.
								LocalDateTime lastRetrieved = TimeHelpers.recoverDateTimeFromDisplayFormat(mailboxConfiguration.getDateTimeBinding().get());
								if (lastRetrieved == null) {
									return "";
								}
								LocalDateTime now = LocalDateTime.now();

								if (lastRetrieved.isBefore(now.minusDays(7))) {

									updateTextColor(successText, "smaller-text-red");
									return resources.getString("archiving.status.lastSuccess");

								} else if (lastRetrieved.isBefore(now.minusDays(2))) {

									updateTextColor(successText, "smaller-text-orange");
									return resources.getString("archiving.status.lastSuccess");

								} else {

									updateTextColor(successText, "smaller-text-green");
									return resources.getString("archiving.status.success");

								}
							}
						},
						mailboxConfiguration.getCurrentlyRetrievingMessage(),
						mailboxConfiguration.getDateTimeBinding()
				));

				HBox statusRow = new HBox(5);
				statusRow.setAlignment(Pos.CENTER_LEFT);
				statusRow.setMinHeight(14);
				statusRow.setPrefHeight(14);
				statusRow.setMaxHeight(14);
				HBox.setHgrow(successText, Priority.ALWAYS);

				statusRow.getChildren().addAll(lastRetrievalText, loadingIcon, successText);
				textContainer.getChildren().addAll(titleText, statusRow);

				hBox.getChildren().add(textContainer);

				HBox buttonBox = new HBox(5);

				warningButton.visibleProperty().bind(hasErrorBinding);
				warningButton.managedProperty().bind(hasErrorBinding);

				buttonBox.getChildren().add(warningButton);
				buttonBox.getChildren().addAll(
						getBellButton(mailboxConfiguration),
						getOpenFolderButton(mailboxConfiguration),
						getArchivingButton(mailboxConfiguration),
						getGearButton(stage, mailboxConfiguration)
				);

				hBox.getChildren().add(buttonBox);

				// Margins
				HBox.setMargin(boxIcon, new Insets(0, 10, 0, 0));

				HBox.setHgrow(textContainer, Priority.ALWAYS);

				// Set graphic
				setText("");
				setGraphic(hBox);
			}
		});

		mailboxList.setItems(mailboxListItems);
		// A fixed cell height lets the list height be computed: for 3 mailboxes, 3 * 65 + 3 = 198
		// pixels, so the list never scrolls.
		mailboxList.setFixedCellSize(65);
		mailboxList.prefHeightProperty().bind(Bindings.size(mailboxListItems).multiply(mailboxList.getFixedCellSize()).add(3));
	}

	/**
	 * Create a button with a bell image for enabling or disabling tracking of recently
	 * archived messages for mailboxConfiguration.
	 *
	 * @param mailboxConfiguration the mailbox configuration
	 * @return Bell button to be shown in the UI
	 */
	private Node getBellButton(MailboxConfiguration mailboxConfiguration) {

		Button bellButton = createButtonWithImage("/icons/bell_icon_grey.svg");
		bellButton.setOnAction(event -> {
			// The selected style is removed up front and added again only when the mailbox becomes
			// selected.
			bellButton.getStyleClass().remove("bell-selected");

			if (selectedMailboxes.contains(mailboxConfiguration)) {
				selectedMailboxes.remove(mailboxConfiguration);
				bellButton.getStyleClass().remove("bell-selected");

				// Moving focus away drops the focus highlight, so the button looks unselected
				// again.
				bellButton.getParent().requestFocus(); // move focus away from the button

			} else {
				selectedMailboxes.add(mailboxConfiguration);

				if (!bellButton.getStyleClass().contains("bell-selected")) {
					bellButton.getStyleClass().add("bell-selected");
				}
			}

			refreshArchivedMessagesList(selectedMailboxes);
		});
		bellButton.setTooltip(new Tooltip(resources.getString("archiving.recently.message")));

		return bellButton;
	}

	/**
	 * Show the box with the list of recent archived messages.
	 *
	 * @param selectedMailboxes the mailbox configurations, for which the messages should be collected.
	 */
	private void refreshArchivedMessagesList(Set<MailboxConfiguration> selectedMailboxes) {

		// Deselecting the last mailbox hides the panel entirely.
		if (selectedMailboxes.isEmpty()) {
			hideArchivedMessagesList();
			return;
		}

		List<Map.Entry<LocalDateTime, Path>> allMessages = new ArrayList<>();

		// Collect messages from all selected mailboxes
		for (MailboxConfiguration mailbox : selectedMailboxes) {
			allMessages.addAll(getTodaysArchivedMessages(mailbox));
		}

		// Newest first across all selected mailboxes.
		allMessages.sort(Comparator.<Map.Entry<LocalDateTime, Path>, LocalDateTime>comparing(Map.Entry::getKey).reversed());

		archivedMessagesBox.getChildren().clear();

		Label titleLabel = new Label(resources.getString("archiving.title"));
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		titleLabel.getStyleClass().add("bold-text");
		titleLabel.setAlignment(Pos.CENTER);
		archivedMessagesBox.getChildren().add(titleLabel);

		if (allMessages.isEmpty()) {
			// The title just added is removed again, so only the "no messages" label is shown.
			archivedMessagesBox.getChildren().clear();

			Label label = new Label(resources.getString("archiving.no.messages"));
			label.getStyleClass().add("bold-text");
			label.setMaxWidth(Double.MAX_VALUE);
			label.setAlignment(Pos.CENTER);

			archivedMessagesBox.getChildren().add(label);

			archiveContainer.setVisible(true);
			archiveContainer.setManaged(true);
			return;
		}

		archiveContainer.setVisible(true);
		archiveContainer.setManaged(true);

		for (Map.Entry<LocalDateTime, Path> messagePath : allMessages) {
			HBox row = new HBox(10); // Spacing between elements
			row.setAlignment(Pos.CENTER_LEFT);
			row.setMinWidth(600);

			String folderName = Paths.get(messagePath.getValue().toString()).getFileName().toString();
			Label label = new Label(folderName);
			label.setMaxWidth(600);
			label.setTextOverrun(OverrunStyle.ELLIPSIS);

			Button openButton = createButtonWithImage("/icons/open_folder.svg");
			// Opening a message folder also closes the panel and clears the selection set, though
			// bell styles are not reset here.
			openButton.setOnAction(event -> {
				openFolder(messagePath.getValue().toString());
				archivedMessagesBox.getChildren().clear();
				archiveContainer.setVisible(false);
				archiveContainer.setManaged(false);
				selectedMailboxes.clear();
			});

			row.getChildren().addAll(openButton, label);
			archivedMessagesBox.getChildren().add(row);
		}
	}

	/**
	 * Hide the box with the list of recent archived messages.
	 */
	private void hideArchivedMessagesList() {
		archivedMessagesBox.getChildren().clear();
		archiveContainer.setVisible(false);
		archiveContainer.setManaged(false);
	}

	/**
	 * Get all messages that have been archived today for a given mailbox.
	 *
	 * @param mailboxConfiguration Mailbox to check for
	 * @return List of entries with their datetime and folder path that have been archived today
	 */
	private List<Map.Entry<LocalDateTime, Path>> getTodaysArchivedMessages(MailboxConfiguration mailboxConfiguration) {
		List<Map.Entry<LocalDateTime, Path>> result = new ArrayList<>();
		SaveFolders saveFolders = FydloxUtility.getSaveFolders(mailboxConfiguration);

		String archiveBasePath = saveFolders.getSaveFilePath();
		// A mailbox saved as zip only has no save folder and no such file.
		if (archiveBasePath == null) {
			return result;
		}

		// Each line of this file is expected as "dateTime,?,folderName"; splitting at most 3 times
		// keeps commas in the third column, which is then unescaped.
		Path archivedTodayFile = Paths.get(archiveBasePath, ".archived_today.fyd");
		if (!Files.exists(archivedTodayFile)) {
			return result;
		}

		LocalDate today = LocalDate.now();

		try (Stream<String> lines = Files.lines(archivedTodayFile)) {
			lines.forEach(line -> {
				String[] parts = line.split(",", 3);
				// Lines with fewer than three columns are skipped silently.
				if (parts.length < 3) {
					return;
				}

				LocalDateTime archiveDate;
				try {
					// ISO-8601 local date-time is expected; a bad date is logged and only that
					// line is skipped.
					archiveDate = LocalDateTime.parse(parts[0].trim());
				} catch (Exception e) {
					LOGGER.error("Invalid date in the file : {}", line);
					return;
				}

				// Check if the entry is from today
				if (!archiveDate.toLocalDate().equals(today)) {
					return;
				}

				final String folderName = CsvHelper.unescapeCommas(parts[2]);

				// The folder is searched under the current year, since only entries from today are
				// kept.
				int year = today.getYear();

				// Check both "eingehend" and "ausgehend"
				for (String direction : directionList) {
					Path folderPath = Paths.get(archiveBasePath, direction, String.valueOf(year), folderName);

					if (Files.exists(folderPath)) {
						result.add(Map.entry(archiveDate, folderPath));
						break;
					}
				}
			});
		} catch (IOException e) {
			LOGGER.error("Error while reading file : {}", archivedTodayFile, e);
		}

		return result;
	}

	/**
	 * Update the text color based on the given style.
	 *
	 * @param text  Text to change the color of
	 * @param style CSS style of the color to be used
	 */
	private void updateTextColor(Text text, String style) {
		// Deferred to the FX thread because it is called from inside a binding's computation,
		// where changing style classes directly is avoided.
		Platform.runLater(() -> {
			// The three colour classes exclude each other, so all are removed before the new one
			// is added.
			text.getStyleClass().remove("smaller-text-red");
			text.getStyleClass().remove("smaller-text-orange");
			text.getStyleClass().remove("smaller-text-green");
			text.getStyleClass().add(style);
		});
	}

	/**
	 * Closes the current window and opens the setup dialog to add a new mailbox
	 */
	@FXML
	void addNewMailbox(ActionEvent event) {

		Stage stage = getStageFromEvent(event);
		// The scene is detached before closing, and the setup dialog is then opened in place of
		// this window.
		stage.setScene(null);
		stage.close();

		SetupDialogs setupDialogs = new SetupDialogs();
		setupDialogs.showSetupDialog();
	}

	/**
	 * Generate a button for opening the destination folder
	 *
	 * @param mailboxConfiguration the mailbox configuration
	 * @return Button
	 */
	private Button getOpenFolderButton(MailboxConfiguration mailboxConfiguration) {
		Button button = createButtonWithImage("/icons/open_folder.svg");
		button.setOnAction(event -> openFolder(mailboxConfiguration.getSaveFilePath()));
		button.setTooltip(new Tooltip(resources.getString("directory.show")));

		return button;
	}

	/**
	 * Generate a button for opening the settings of the mailbox
	 *
	 * @param stage                Stage, according to which the button is to be created
	 * @param mailboxConfiguration the mailbox configuration
	 * @return Button
	 */
	private Button getGearButton(Stage stage, MailboxConfiguration mailboxConfiguration) {
		Button button = createButtonWithImage("/icons/gear.svg");
		button.setOnAction(event -> openSettings(stage, mailboxConfiguration));
		button.setTooltip(new Tooltip(resources.getString("settings.open")));

		return button;
	}

	/**
	 * Generate a button for starting the archiving for the mailbox
	 *
	 * @param mailboxConfiguration the mailbox configuration
	 * @return Button
	 */
	private Button getArchivingButton(MailboxConfiguration mailboxConfiguration) {
		Button button = createButtonWithImage("/icons/arrow_in_box.svg");
		button.setOnAction(event -> {
			try {
				ArchivingTask archivingTask = new ArchivingTask();

				// The callback may run off the FX thread, so UI updates are posted with runLater;
				// the archived list is refreshed only if this mailbox is selected.
				archivingTask.archiveMessageForOneConfiguration(mailboxConfiguration, () ->
				{
					Platform.runLater(() ->
					{
						mailboxList.refresh();
						if (selectedMailboxes.contains(mailboxConfiguration)) {
							refreshArchivedMessagesList(selectedMailboxes);
						}
					});
				});
			} catch (Exception e) {
				LOGGER.error("an error occurred during messages retrieving", e);
			}
		});
		button.setTooltip(new Tooltip(resources.getString("archiving.start")));

		return button;
	}

	/**
	 * Generates a button with a custom image.
	 *
	 * @param imagePath Path to the image resource.
	 * @return A Button with the specified image.
	 */
	private Button createButtonWithImage(String imagePath) {

		ImageView imageView = createImageview(imagePath);

		Button button = new Button();
		button.setGraphic(imageView);
		button.setMinSize(30, 30);
		button.setMaxSize(30, 30);
		button.getStyleClass().add("secondary-button");
		// Hovering any button brings its window to the front.
		button.setOnMouseEntered(event -> getStageFromEvent(event).toFront());

		return button;
	}

	/**
	 * Creates an ImageView from the specified resource path.
	 *
	 * @param imagePath Path to the image resource.
	 * @param width     Width of the image.
	 * @param height    Height of the image.
	 * @return An ImageView of the specified resource.
	 */
	private ImageView createImageview(String imagePath, double width, double height) {
		return IconLoader.createImageView(imagePath, width, height);
	}

	/**
	 * Creates an ImageView from the specified resource path.
	 *
	 * @param imagePath Path to the image resource.
	 * @return An ImageView of the specified resource.
	 */
	private ImageView createImageview(String imagePath) {
		return createImageview(imagePath, 20, 20);
	}

	/**
	 * open the respective windows folder
	 *
	 * @param folderPath path to folder to be opened.
	 */

	private void openFolder(String folderPath) {
		File folder = new File(folderPath);
		// Paths that are missing or are not folders are ignored silently.
		if (folder.exists() && folder.isDirectory()) {
			try {
				Desktop.getDesktop().open(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Navigate into respective settings view
	 *
	 * @param stage Stage to be navigated from
	 * @param mailboxConfiguration the mailbox configuration to open the settings for
	 */
	private void openSettings(Stage stage, MailboxConfiguration mailboxConfiguration) {

		settingsDialogs.navigateToSettings(stage, mailboxConfiguration);
	}

	/**
	 * Checks if there are recent archival errors for the given mailbox configuration.
	 * <p>
	 * This method checks whether an archive failure file exists for the specified mailbox configuration.
	 * If the file exists, it cleans up old failures (older than 120 days) and then checks if the file
	 * still contains any failure entries.
	 * </p>
	 *
	 * @param mailboxConfiguration The mailbox configuration to check for archival errors.
	 * @return {@code true} if there are recent archival errors, {@code false} otherwise.
	 */
	private boolean hasArchivalErrors(MailboxConfiguration mailboxConfiguration) {
		File errorFile = failedArchiveService.getFailedArchiveFile(mailboxConfiguration);

		// Clean old archive failures
		if (errorFile.exists()) {
			cleanOldArchiveFailures(errorFile);
		}

		// Checked again after cleaning, because the cleanup may have deleted the file.
		return errorFile.exists() && errorFile.length() > 0;
	}

	/**
	 * Cleans up old failure entries from the given archive failure file.
	 * Entries older than 120 days are removed from the file.
	 *
	 * @param file The file containing the archive failure entries in the format
	 *             {@code "messageID,dateTime"}.
	 */
	private void cleanOldArchiveFailures(File file) {
		if ((file == null) || (!file.exists())) {
			return;
		}

		// The second column must match this pattern, e.g. "2024.03.05 14.30.00"; any malformed
		// line aborts the whole cleanup, and the file is left unchanged.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH.mm.ss");

		LocalDate limitDate = LocalDate.now().minusDays(120);
		List<String> validLines = new ArrayList<>();

		String line;
		try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}

				String[] columns = line.split(",");
				LocalDateTime messageDateTime = LocalDateTime.parse(columns[1], formatter);

				LocalDate messageDate = messageDateTime.toLocalDate();

				// An entry exactly 120 days old is still kept; only older dates are dropped.
				if (!messageDate.isBefore(limitDate)) { // Keep entries from the last 120 days
					validLines.add(line);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error cleaning archive_failed.fyd", e);
			return;
		}

		try {
			// If no lines remain, the file is deleted, so its existence alone signals errors.
			// Blank lines are not written back.
			if (validLines.isEmpty()) {
				Files.deleteIfExists(file.toPath());
			} else {
				Files.write(file.toPath(), validLines);
			}

		} catch (Exception e) {
			LOGGER.error("Error cleaning archive_failed.fyd", e);
		}
	}
}
