/*
 * Integration tests that download an event through the Download window from a server started by
 * TestEnv, then drive the desktop UI on the JavaFX thread. One test adds an entry note, a timed
 * run and a cone, builds the entries, times and results tables, and checks their CSV export. The
 * other presses buttons in the penalties window and checks that OK applies an entry penalty while
 * Cancel leaves it unchanged. Both tests share one EventState downloaded once beforehand, so edits
 * made by one remain visible to the other.
 */
package com.dormerix.timer;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.DownloadWindow;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ExporterTest {
    /**
     * Filled by download() before any test runs; the tests change it, and those changes persist
     * across tests.
     */
    static final EventState state = new EventState(1);

    @BeforeAll
    static void start() throws Exception {
        download(state);
    }

    /** Downloads the state's event from the stand-in server through the Download window. */
    static void download(EventState state) throws Exception {
        // Starts the server and JavaFX before any window is built, since Platform.runLater needs
        // the toolkit running.
        TestEnv.startServer();
        TestEnv.startFx();
        // The download window closes itself: keep the toolkit running without windows.
        Platform.setImplicitExit(false);
        // Completed by the window's download callback with its success flag; get() waits up to 20
        // seconds, and a timeout or a false result fails the setup.
        CompletableFuture<Boolean> downloaded = new CompletableFuture<>();
        // Windows must be created on the JavaFX thread.
        Platform.runLater(() -> {
            DownloadWindow window = new DownloadWindow(state);
            window.showWindow();
            window.download(downloaded::complete, true);
        });
        assertTrue(downloaded.get(20, TimeUnit.SECONDS));
    }

    @Test
    void exportsEntriesTimesAndResultsAsCSV() throws Exception {
        List<String> csv = onFx(() -> {
            // A time with a cone for #7, entered as the Add Time window does, and a note that needs quoting.
            UIEventEntry entry = state.getEntry(new ID(1L));
            // The comma and quotes force CSV quoting; the expected cell below is "Loud, ""fast""",
            // with the inner quotes doubled.
            entry.setNote("Loud, \"fast\"");
            AppEvent.editEventEntry(state, entry);
            UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(1L), ID.createLocal());
            // Numbered one past the entry's current run count, so it becomes the next run.
            run.setRunNumber(entry.getRunCount(state) + 1);
            // 45123 ms, expected as 45.123 in the times CSV and as 45.123s in the results CSV.
            run.setDuration(45_123);
            run.setWhen(Dates.formatForServer(LocalDateTime.now()));
            AppEvent.newRunResult(state, run);
            PenaltyManager penaltyManager = new PenaltyManager(state, false, entry.getId(), run, new ArrayList<>());
            // One cone, expected as +2s in the times CSV and as +2.0s in the results CSV.
            penaltyManager.addCone();
            penaltyManager.apply();

            // A bare scene is enough for the table constructors; the tables are never shown.
            Scene scene = new Scene(new StackPane());
            EntriesTable entries = new EntriesTable(scene, state);
            entries.update(state);
            TimesTable times = new TimesTable(new TimingManager(state), scene, state);
            times.update(state);
            ResultsTable results = new ResultsTable(null);
            results.update(state);
            // The three exports are built on the FX thread; all of the results' table views are
            // written into one string.
            return List.of(write(List.of(entries.tableView)), write(List.of(times.tableView)), write(new ArrayList<>(results.getTableViews())));
        });

        List<String> entries = csv.get(0).lines().toList();
        // The header must match exactly, column order included.
        assertEquals("#,Driver,Co Driver,Class,Vehicle,Payment Option,Paid,Note,Date,T-shirt size,Worker station,Penalties", entries.get(0));
        // Values from the downloaded event plus the note set above; the second argument prints the
        // whole CSV if the assertion fails.
        assertTrue(entries.stream().anyMatch(l -> l.startsWith("7,Alex Morgan,,S (Street),Red 2019 Mazda MX-5,Member,true,\"Loud, \"\"fast\"\"\",2026-12-01T14:20:00.000Z,M,,")), csv.get(0));

        // The row buttons' column is left out; the entry shows as it reads in the table.
        List<String> times = csv.get(1).lines().toList();
        // The trailing space in "Run " is part of the exported column title.
        assertEquals("Entry,Vehicle,Run ,Raw Time,Penalties,Note,When,Queued", times.get(0));
        assertTrue(times.stream().anyMatch(l -> l.startsWith("#7 S Alex Morgan,Red 2019 Mazda MX-5,") && l.contains(",45.123,+2s,,")), csv.get(1));

        // A results row starts with class, number and driver, followed later by the raw time with
        // the penalty appended.
        assertTrue(csv.get(2).lines().anyMatch(l -> l.startsWith("S,7,Alex Morgan,") && l.contains(",45.123s +2.0s")), csv.get(2));
    }

    @Test
    void penaltiesWindowAddsEntryPenaltiesOnOkAndUndoesItsChangesOnCancel() throws Exception {
        onFx(() -> {
            UIEventEntry entry = state.getEntry(new ID(3L));
            List<List<UIPenalty>> confirmed = new ArrayList<>();
            // confirmed::add records what the callback receives, which on OK is the final penalty
            // list.
            new PenaltyWindowManager().open(state, entry, confirmed::add);
            press("+ Gate");
            // OK applies the change before calling back, so the entry already holds the gate when
            // it is checked below.
            press("OK");
            assertEquals("gate", confirmed.get(0).get(0).getType());
            assertEquals(List.of("gate"), entry.getPenalties(state, false).stream().map(UIPenalty::getType).toList());

            // A second window on a fresh manager, opened directly, so that Cancel can be tested
            // without PenaltyWindowManager.
            PenaltyManager penaltyManager = new PenaltyManager(state, true, entry.getId(), null, entry.getPenalties(state, true));
            List<Boolean> closed = new ArrayList<>();
            new PenaltiesWindow(penaltyManager, closed::add);
            press("+ Cone");
            press("- Gate");
            press("Cancel");
            // Cancel reports false exactly once, and the final penalties still list only the gate,
            // so the + Cone and - Gate presses left no trace.
            assertEquals(List.of(false), closed);
            assertEquals(List.of("gate"), penaltyManager.getFinalPenalties().stream().map(UIPenalty::getType).toList());
            return null;
        });
    }

    static void press(String text) {
        // Walks a copy of the window list because firing a button can open or close windows;
        // buttons are matched by text suffix and found by their .button style class.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            for (Node node : window.getScene().getRoot().lookupAll(".button")) {
                if (node instanceof Button button && button.getText().endsWith(text)) {
                    button.fire();
                    return;
                }
            }
        }
        // Reached only when no open window has a matching button.
        fail("No button " + text);
    }

    private static String write(List<? extends TableView<?>> tables) throws Exception {
        StringWriter writer = new StringWriter();
        // Exports the given views with the shared state's data into an in-memory writer.
        Exporter.writeCSV(writer, state, tables);
        return writer.toString();
    }

    /**
     * Runs job on the JavaFX thread and waits up to 20 seconds; an exception or failed assertion
     * inside comes back out of get() as an ExecutionException, so the test fails.
     */
    static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }
}
