/*
 * Drives each window or table of the timer on the FX thread against a fresh download of event 1,
 * then reads what it shows back from the scene graph. Windows are found among the open JavaFX
 * windows by title, the newest match winning, and buttons are pressed by their text, so titles and
 * labels are part of what these tests check. Changes go in through AppEvent, and the windows are
 * expected to follow them. A modal dialog is answered by queueing its button press with
 * Platform.runLater before the press that opens it, since that press does not return while the
 * dialog is open.
 */
package com.dormerix.timer;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.EntryCountsWindow;
import com.dormerix.timer.windows.LastTimeWindow;
import com.dormerix.timer.windows.RunGroupsWindow;
import com.dormerix.timer.windows.TimesListWindow;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import static com.dormerix.timer.ExporterTest.onFx;
import static com.dormerix.timer.ExporterTest.press;
import static org.junit.jupiter.api.Assertions.*;

/** The windows' jobs, each on its own download of event 1: S #7 paid Member, ST #22 unpaid Non-member, P #91 paid Member. */
class WindowJobsTest {

    @Test
    void entryCountsShowEntriesAndPaidEntriesPerClassAndTheTotalPaidForTheTickedPaymentOption() throws Exception {
        EventState state = download();
        onFx(() -> {
            // Adds a paid entry in class 1 (S) on payment option 2, so S shows 2 entries, 2 paid,
            // and the total paid becomes 3 = P 1 + S 2 + ST 0.
            addEntry(state, 1L, 2L, true);
            new EntryCountsWindow(state);
            Parent root = root("Entry Counts");
            // Before any option is ticked every entry counts; rows come in class-name order.
            assertEquals(List.of("P (Prepared) 1 1", "S (Street) 2 2", "ST (Street Touring) 1 0", "Total Paid Entries: 3"), counts(root));
            // Ticks the second payment option only, on the window's first CheckComboBox.
            root.lookupAll("*").stream().filter(n -> n instanceof CheckComboBox).map(n -> (CheckComboBox<?>) n).findFirst().orElseThrow()
                    .getCheckModel().check(1); // Non-member
            // Now only Non-member entries count: ST #22 (unpaid) and the added S entry, which
            // makes option 2 the Non-member one. P has none, so its row goes, leaving a total paid
            // of 1.
            assertEquals(List.of("S (Street) 1 1", "ST (Street Touring) 1 0", "Total Paid Entries: 1"), counts(root));
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void runGroupCreatorSplitsTheClassesIntoGroupsOfWholeClassesInClassOrder() throws Exception {
        EventState state = download();
        onFx(() -> {
            // Two more S entries give S 3 entries against 1 each for P and ST.
            addEntry(state, 1L, 1L, true);
            addEntry(state, 1L, 1L, false);
            new RunGroupsWindow(state);
            Parent root = root("Run Groups");
            ((TextField) root.lookup(".text-field")).setText("2");
            press("Apply");
            TreeTableView<Object> tree = (TreeTableView<Object>) root.lookup(".tree-table-view");
            List<String> groups = new ArrayList<>();
            for (TreeItem<Object> group : tree.getRoot().getChildren()) {
                // A group's classes show in no set order: sorted here.
                groups.add(row(tree, group) + ": " + group.getChildren().stream().map(c -> row(tree, c)).sorted().toList());
            }
            // S (3 entries) is over the maximum of 2 yet stays whole; the code runs S and ST before P.
            assertEquals(List.of("Group 1 3: [S 3]", "Group 2 2: [P 1, ST 1]"), groups);
            return null;
        });
    }

    @Test
    void lastTimeWindowMarksTheNewestTimeFastestOfClassAndOfDayAndALaterSlowerTimeWithNeither() throws Exception {
        EventState state = download();
        onFx(() -> {
            new LastTimeWindow(state);
            VBox shown = (VBox) ((BorderPane) root("Last Time")).getCenter();
            List<String> seen = new ArrayList<>();
            int second = 0;
            // Each pair is an entry id (2 is ST #22, 1 is S #7) and a duration in ms. The runs are
            // stamped one second apart today, so each is the newest when added.
            for (long[] run : new long[][]{{2, 40_000}, {1, 42_000}, {2, 41_000}}) {
                UIRunResult result = new UIRunResult(new ID(run[0]), new CreateRunResultSchema().eventId(1L), ID.createLocal());
                result.setRunNumber(1);
                result.setDuration((int) run[1]);
                result.setWhen(Dates.formatForServer(LocalDate.now().atTime(12, 0, second++)));
                AppEvent.newRunResult(state, result);
                // After each time the panel's labels are joined by spaces; an empty marker label
                // leaves the trailing space seen in the third string.
                seen.add(String.join(" ", shown.getChildren().stream().map(n -> ((Label) n).getText()).toList()));
            }
            // 40.0s is first in ST and of the day. 42.0s is fastest in S but slower than 40.0s.
            // 41.0s is slower than ST's 40.0s, so it gets no marker.
            assertEquals(List.of("#22 40.0s FTOC! FTOD!", "#7 42.0s FTOC!", "#22 41.0s "), seen);
            press("Close");
            return null;
        });
    }

    @Test
    void entriesAndTimesTablesReadAndChangeTheStateTheyWereLastUpdatedWith() throws Exception {
        // The tables are built on one download and then updated with another, which gets a new entry with a time.
        EventState first = download();
        EventState current = download();
        onFx(() -> {
            // The new entry and its untimed run exist only in current, so the tables can reach
            // them only through the state given by update.
            addEntry(current, 1L, 1L, true);
            UIEventEntry added = current.entries.getLast();
            UIRunResult run = new UIRunResult(added.getId(), new CreateRunResultSchema().eventId(1L), ID.createLocal());
            AppEvent.newRunResult(current, run);
            TimesTable times = new TimesTable(new TimingManager(first), new Scene(new StackPane()), first);
            times.update(current);
            assertTrue(times.tableView.getItems().contains(run));
            // The first column's cell for the run is the entry object itself, found through
            // current.
            assertEquals(added, times.tableView.getColumns().getFirst().getCellData(run));

            Scene scene = new Scene(new StackPane());
            EntriesTable entries = new EntriesTable(scene, first);
            entries.update(current);
            // Shown in a titled window so fire can find the table's buttons by that title.
            show(scene, entries, "Entries Table");
            TableView<UIEventEntry> table = entries.tableView;
            // Starts editing row 0's Vehicle cell, which brings up the New Vehicle button in the
            // Entries Table window.
            table.edit(0, table.getColumns().stream().filter(c -> c.getText().equals("Vehicle")).findFirst().orElseThrow());
            fire("Entries Table", "New Vehicle");
            // Save in the New Vehicle window gives the row a vehicle, read here through current.
            fire("New Vehicle", "Save");
            assertNotNull(table.getItems().getFirst().getVehicle(current));

            Platform.runLater(() -> fire("Confirm Delete", "OK"));
            fire("Entries Table", "Delete");
            // The seed's 3 entries plus the added one, less the deleted one, leave 3 in current.
            // first, never passed to update, keeps its 3 entries and has no unsaved events.
            assertEquals(3, current.entries.size());
            assertEquals(0, first.getUnsavedDataEventCount());
            assertEquals(3, first.entries.size());
            return null;
        });
    }

    @Test
    void timesTableShowsPenaltyButtonsOnlyOnRowsWithATime() throws Exception {
        EventState state = download();
        onFx(() -> {
            // A run for entry 1 that has no time.
            AppEvent.newRunResult(state, new UIRunResult(new ID(1L), new CreateRunResultSchema().eventId(1L), ID.createLocal()));
            Scene scene = new Scene(new StackPane());
            TimesTable times = new TimesTable(new TimingManager(state), scene, state);
            times.update(state);
            // Cells, and the buttons in them, exist only once the table is laid out in a shown
            // window.
            show(scene, times, "Times Table");
            // Only one Edit button across all rows, so the untimed row added here shows none.
            assertEquals(1, times.tableView.lookupAll(".button").stream().filter(n -> ((Button) n).getText().equals("Edit")).count());
            return null;
        });
    }

    @Test
    void addTimeKeepsItsWindowOpenOnAnInvalidTimeAndSavesAValidOne() throws Exception {
        EventState state = download();
        onFx(() -> {
            List<UIRunResult> saved = new ArrayList<>();
            // saved::add collects each run the window hands back on Save.
            new AddTimeWindow(state, state.getEntry(new ID(1L)), saved::add);
            // The time field is the first editable text field in the window.
            TextField time = root("Add Time").lookupAll(".text-field").stream().map(n -> (TextField) n).filter(TextField::isEditable).findFirst().orElseThrow();
            time.setText("12 34");
            Platform.runLater(() -> fire("Invalid Time", "OK"));
            // A time with a space in it is refused: the Invalid Time dialog is answered and
            // nothing is saved.
            fire("Add Time", "Save");
            assertEquals(List.of(), saved);
            time.setText("45.5");
            fire("Add Time", "Save");
            // 45.5 seconds is saved as 45 500 ms, and the window closes on a valid save.
            assertEquals(45_500, (int) saved.getFirst().getDurationMs());
            assertFalse(time.getScene().getWindow().isShowing());
            return null;
        });
    }

    @Test
    void lastTimeAndTimesListWindowsClosedByTheTitleBarNoLongerFollowTheEvent() throws Exception {
        EventState state = download();
        onFx(() -> {
            new LastTimeWindow(state);
            VBox shown = (VBox) ((BorderPane) root("Last Time")).getCenter();
            new TimesListWindow(new TimingManager(state), state);
            TimesTable times = (TimesTable) ((BorderPane) root("Times List")).getCenter();
            // Both windows get the same close request the title bar sends, rather than a direct
            // close call.
            for (Window window : List.of(shown.getScene().getWindow(), times.getScene().getWindow())) {
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)); // the title bar's X
            }
            UIRunResult result = new UIRunResult(new ID(1L), new CreateRunResultSchema().eventId(1L), ID.createLocal());
            result.setRunNumber(1);
            result.setDuration(40_000);
            result.setWhen(Dates.formatForServer(LocalDate.now().atTime(12, 0)));
            // A timed run arriving after both windows were closed.
            AppEvent.newRunResult(state, result);
            // The panel's second label keeps its 00:00:00 and the table stays empty, so neither
            // window took in the new time.
            assertEquals("00:00:00", ((Label) shown.getChildren().get(1)).getText());
            assertEquals(0, times.tableView.getItems().size());
            return null;
        });
    }

    private static EventState download() throws Exception {
        // A new EventState on each call, filled by ExporterTest's download.
        EventState state = new EventState(1);
        ExporterTest.download(state);
        return state;
    }

    private static void addEntry(EventState state, long classId, long paymentOptionId, boolean paid) {
        // Class and payment option are ids from the seed, e.g. class 1 is S in these tests.
        UIEventEntry entry = UIEventEntry.createNew(state);
        entry.setCompClassId(classId);
        entry.setPaymentOptionId(paymentOptionId);
        entry.setIsPaid(paid);
        AppEvent.newEventEntry(state, entry);
    }

    private static Parent root(String title) {
        // Matches any window whose title contains the text and keeps the last match in
        // Window.getWindows order; with no match it throws.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().contains(title)).reduce((a, b) -> b).orElseThrow().getScene().getRoot();
    }

    private static void show(Scene scene, Parent table, String title) {
        ((StackPane) scene.getRoot()).getChildren().add(table);
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(scene);
        stage.show();
    }

    /** Fires the button ending with the text in the newest window with the title. */
    private static void fire(String title, String text) {
        // endsWith lets a button whose text has something before the words still match; the first
        // match in lookup order is fired.
        root(title).lookupAll(".button").stream().map(n -> (Button) n).filter(b -> b.getText().endsWith(text)).findFirst().orElseThrow().fire();
    }

    /** The table's rows (class, entries, paid entries), then the total paid. */
    private static List<String> counts(Parent root) {
        TableView<?> table = (TableView<?>) root.lookup(".table-view");
        // One string per row: every column's cell value for row i joined by spaces, e.g. S
        // (Street) 2 2.
        List<String> shown = new ArrayList<>(IntStream.range(0, table.getItems().size())
                .mapToObj(i -> String.join(" ", table.getColumns().stream().map(c -> String.valueOf(c.getCellData(i))).toList())).toList());
        // Labels starting with Total are appended after the rows.
        root.lookupAll(".label").stream().map(n -> ((Label) n).getText()).filter(t -> t.startsWith("Total")).forEach(shown::add);
        return shown;
    }

    private static String row(TreeTableView<Object> tree, TreeItem<Object> item) {
        // Columns 0 and 1 of a group or class row, joined by a space.
        return tree.getColumns().get(0).getCellData(item) + " " + tree.getColumns().get(1).getCellData(item);
    }
}
