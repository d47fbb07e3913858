/*
 * Runs the mailbox list dialog against a fydlox.yaml holding one beA and one beN mailbox, written
 * into a freshly emptied user.home/.fydlox. The first row's settings change the archive folder,
 * which is read back from the file through ConfigurationService. The second row's settings delete
 * that mailbox, after which the list and the file keep only the beA entry. gearButtons finds each
 * row's settings button by looking through the list's cells.
 */
package com.norravio.fydlox.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.testsupport.Fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class SettingsDialogsTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @Test
    void listShowsBothMailboxesSettingsSaveAChangeAndDeletionRemovesOne() throws Exception {
        Path fydloxDir = HOME.resolve(".fydlox");
        // The directory is emptied first so that only the two mailboxes written below are loaded.
        FileUtils.deleteDirectory(fydloxDir.toFile());
        Files.createDirectories(fydloxDir);
        Files.writeString(fydloxDir.resolve("fydlox.yaml"), """
                - licenseCode: "BEA01-AB12C"
                  contractId: "contract-bea-1"
                  mailboxType: "BEA"
                  firstName: "Anna"
                  surname: "Anwalt"
                  saveFilePath: "%s"
                  saveUnzipped: true
                  saveZipped: false
                - licenseCode: "BEN01-XY34Z"
                  contractId: "contract-ben-1"
                  mailboxType: "BEN"
                  firstName: "Norbert"
                  surname: "Notar"
                  saveFilePath: "%s"
                  saveUnzipped: true
                  saveZipped: false
                """.formatted(HOME.resolve("bea"), HOME.resolve("ben")));

        Fx.run(() -> new SettingsDialogs().showMailboxListDialog());
        // Waits up to 20 seconds until two filled rows are shown.
        Fx.waitUntil(() -> gearButtons().size() == 2, Duration.ofSeconds(20));

        // beA settings: a changed archive folder is saved to fydlox.yaml
        Fx.run(() -> gearButtons().get(0).fire());
        Text header = Fx.await("#settingsHeader");
        // The first row is expected to be the beA mailbox, in the order the YAML lists them.
        assertTrue(header.getText().startsWith("beA"));
        String newFolder = HOME.resolve("bea-neu").toString();
        Fx.run(() -> {
            Fx.<TextField>lookup("#filePath").orElseThrow().setText(newFolder);
            Fx.<Button>lookup("#saveButton").orElseThrow().fire();
        });
        // The saved folder is checked by reloading the configuration from disk, not by reading the
        // dialog.
        assertEquals(newFolder, stored().get(0).getSaveFilePath());

        // back to the list, beN settings, delete it
        Fx.run(() -> Fx.<Button>lookup("#cancelButton").orElseThrow().fire());
        // The list is rebuilt after cancelling, so its buttons are looked up again before the
        // second row is used.
        Fx.waitUntil(() -> gearButtons().size() == 2, Duration.ofSeconds(10));
        Fx.run(() -> gearButtons().get(1).fire());
        Fx.waitUntil(() -> Fx.<Text>lookup("#settingsHeader").map(t -> t.getText().startsWith("beN")).orElse(false),
                Duration.ofSeconds(10));
        // the deletion dialog waits in showAndWait, so it is opened without waiting for it
        Platform.runLater(() -> Fx.<Button>lookup("#deleteButton").orElseThrow().fire());
        Button keep = Fx.await("#closeDeletionButton");
        // The second child of the box holding closeDeletionButton is fired, which is the button
        // that confirms the deletion rather than keeping the mailbox.
        Fx.run(() -> ((Button) ((HBox) keep.getParent()).getChildren().get(1)).fire());
        Fx.waitUntil(() -> gearButtons().size() == 1, Duration.ofSeconds(10));
        List<MailboxConfiguration> left = stored();
        assertEquals(1, left.size());
        assertEquals(MailboxType.BEA, left.get(0).getMailboxType());
    }

    /**
     * Reloads fydlox.yaml on each call, so it reflects what was last saved.
     */
    private static List<MailboxConfiguration> stored() {
        return new ConfigurationService().loadFydloxConfiguration();
    }

    /** The settings (gear) button of each shown mailbox row, in row order. Call on the JavaFX thread. */
    private static List<Button> gearButtons() {
        // Before the list exists an empty list is returned, so the waits above simply retry.
        Node list = Fx.lookup("#mailboxList").orElse(null);
        if (list == null) {
            return List.of();
        }
        // The list keeps cells beyond the rows that are shown, so hidden, empty or graphic-less
        // cells are dropped. The rest are sorted by row index, and the last button inside each
        // cell's graphic is taken as its gear button.
        return list.lookupAll(".list-cell").stream()
                .map(node -> (ListCell<?>) node)
                .filter(cell -> cell.isVisible() && !cell.isEmpty() && cell.getGraphic() != null)
                .sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex()))
                .map(cell -> ((Parent) cell.getGraphic()).lookupAll(".button").stream()
                        .map(Button.class::cast)
                        .reduce((first, second) -> second).orElseThrow())
                .toList();
    }
}
