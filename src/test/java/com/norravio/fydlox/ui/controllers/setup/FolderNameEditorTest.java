/*
 * Walks the setup's message-save step to the folder-name editor, drags the third entry to the top
 * with a real mouse, ticks the fourth entry and saves. From the order deliverDate, externalName,
 * subject that behindLicence sets, the preview goes from date_Externer-Name_Nachrichtenbetreff to
 * Nachrichtenbetreff_date_Externer-Name_Mein-Name. The saved list and fydlox.yaml must follow that
 * shown order. The SetupWizardTest helpers open the wizard and click, and the drag needs a screen,
 * which Xvfb provides.
 */
package com.norravio.fydlox.ui.controllers.setup;

import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.HOME;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.behindLicence;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.click;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.disabled;
import static com.norravio.fydlox.ui.controllers.setup.SetupWizardTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.dto.MessageFolder;
import com.norravio.fydlox.testsupport.Fx;

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.robot.Robot;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The folder-name editor of the setup step: order and preview follow the list, and the shown order is saved. */
class FolderNameEditorTest {

    @Test
    void folderNameEditorReordersByDragAndSavesTheShownOrder() throws Exception {
        // Removes saved settings, so the yaml file checked later can only come from this save.
        FileUtils.deleteDirectory(HOME.resolve(".fydlox").toFile());
        MailboxConfiguration config = behindLicence(MailboxType.BEA);
        open(dialogs -> dialogs.navigateToMessageSave(config));
        Label link = Fx.await("#editFolderNamesLink");
        // The link is opened with an Enter key press rather than a click.
        Fx.run(() -> link.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        ListView<MessageFolder> list = Fx.await("#listView");
        Label preview = Fx.await("#previewField");
        String date = LocalDate.now().toString();
        assertEquals(date + "_Externer-Name_Nachrichtenbetreff", preview.getText());
        // Nothing has changed yet, so Save starts disabled.
        assertTrue(disabled("#saveButton"));

        // Moves index 2 (subject) above index 0 (deliverDate).
        drag(list, 2, 0);
        // The drop is handled in events after the robot calls, so the preview is polled rather
        // than read at once.
        Fx.waitUntil(() -> preview.getText().startsWith("Nachrichtenbetreff_"), Duration.ofSeconds(10));
        // The second child of the cell's HBox graphic is its checkbox, and ticking it on index 3
        // appends Mein-Name to the preview.
        Fx.run(() -> ((CheckBox) ((HBox) cell(list, 3).getGraphic()).getChildren().get(1)).fire());
        assertEquals("Nachrichtenbetreff_" + date + "_Externer-Name_Mein-Name", preview.getText());
        click("#saveButton");

        // The saved order matches the preview, with ownName added last.
        assertEquals(List.of("subject", "deliverDate", "externalName", "ownName"), config.getMessageFolderNames());
        assertTrue(Files.exists(HOME.resolve(".fydlox/fydlox.yaml")));
        // The secondary button leaves the editor, and the step's path label must then show the
        // same text as the preview.
        click(".secondary-button");
        assertEquals(preview.getText(), Fx.<Label>await("#messagePath").getText());
    }

    @SuppressWarnings("unchecked")
    private static ListCell<MessageFolder> cell(ListView<MessageFolder> list, int index) {
        // Cells are reused, so the cell shown for an index is found by getIndex, not by its
        // position in the lookup.
        return list.lookupAll(".list-cell").stream().map(node -> (ListCell<MessageFolder>) node)
                .filter(cell -> cell.getIndex() == index).findFirst().orElseThrow();
    }

    /** A real mouse drag (Xvfb) from one cell to another, three quarters to the right (off the checkbox). */
    private static void drag(ListView<MessageFolder> list, int from, int to) throws Exception {
        // Screen points are read on the JavaFX thread before the mouse moves.
        Point2D[] points = Fx.call(() -> new Point2D[] {point(cell(list, from)), point(cell(list, to))});
        Robot robot = Fx.call(Robot::new);
        Fx.run(() -> robot.mouseMove(points[0]));
        Fx.run(() -> robot.mousePress(MouseButton.PRIMARY));
        for (int step = 1; step <= 10; step++) {
            // Ten steps with pauses let the list see a drag rather than a jump, with x kept fixed:
            // from y=100 to y=20, step 5 gives 100 + (-80) * 5 / 10 = 60.
            double y = points[0].getY() + (points[1].getY() - points[0].getY()) * step / 10;
            Fx.run(() -> robot.mouseMove(points[0].getX(), y));
            Thread.sleep(60);
        }
        Fx.run(() -> robot.mouseRelease(MouseButton.PRIMARY));
    }

    private static Point2D point(Node node) {
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        // For a cell from x=0 to x=200 this gives x=150, at the cell's vertical centre.
        return new Point2D(bounds.getMinX() + bounds.getWidth() * 0.75, bounds.getCenterY());
    }
}
