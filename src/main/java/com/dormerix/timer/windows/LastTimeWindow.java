/*
 * Displays the most recent manually timed run in large red text on black: its vehicle number, its
 * scorable time, and the "FTOC!"/"FTOD!" flags. The window subscribes to the global event bus and
 * rerenders on every app event. A rerender finds the latest run by timestamp, builds a timing
 * table filtered to today, reads that run's summary, and scans the run columns of the other rows
 * to decide whether the run is the fastest of the day and of its class. A daemon timer hides the
 * button bar after a spell without mouse movement. Font sizes are refitted when the width changes
 * and after each render.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.ui.FontSizeFinder;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class LastTimeWindow {
    private final Scene scene;
    private final EventState eventState;
    private final Label timeLabel;
    private final Label entryNumberLabel;
    private final Label otherInfoLabel;
    /**
     * Mirrors the stage's full-screen state; both the button and the stage's full-screen listener
     * update it.
     */
    private boolean isFullScreen;
    private final HBox contextMenu;
    /**
     * Written by the mouse handler and read by the timer task to decide whether the button bar
     * should show.
     */
    private long lastMouseMoveTime;
    private final Button toggleFSButton;

    public LastTimeWindow(EventState eventState) {
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();

        contextMenu = new HBox(10);
        contextMenu.setPadding(new Insets(10));
        contextMenu.setAlignment(Pos.CENTER);
        VBox entryBox = new VBox(10);
        BorderPane pane = new BorderPane();
        this.scene = new Scene(pane, 550, 300);
        Callback<AppEvent> callback = (event) -> {
            determineAndRenderLastTime();
        };

        toggleFSButton = new Button("Full Screen");
        isFullScreen = false;
        Button closeButton = new Button("Close");
        contextMenu.getChildren().addAll(toggleFSButton, closeButton);

        // Hide the context menu after 5 seconds and show it again when the mouse moves into the window
        lastMouseMoveTime = System.currentTimeMillis();
        // A daemon timer does not keep the JVM running, and the close listener below cancels it
        // when the stage closes.
        Timer menuTimer = new Timer(true);
        menuTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // If it's been more than 5 seconds, hide the context menu if its visible
                if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
                    if (!contextMenu.isVisible()) {
                        // The timer runs on its own thread, so visibility changes are passed to
                        // the JavaFX thread.
                        Platform.runLater(() -> contextMenu.setVisible(true));
                    }
                } else {
                    if (contextMenu.isVisible()) {
                        Platform.runLater(() -> contextMenu.setVisible(false));
                    }

                }
            }
        }, 0L, 5000L);
        StageCloseManager.addCloseListener(stage, s -> menuTimer.cancel());

        scene.setOnMouseMoved(event -> {
            lastMouseMoveTime = System.currentTimeMillis();
            // Shows the bar at once on a move rather than waiting for the next timer tick.
            contextMenu.setVisible(true);
        });
        toggleFSButton.setOnAction(e -> {
            isFullScreen = !isFullScreen;
            setFSButtonText();
            stage.setFullScreen(isFullScreen);
        });
        // Keeps the flag and button text right when full screen ends without the button, e.g. when
        // the user presses Escape.
        stage.fullScreenProperty().addListener((a) -> {
            isFullScreen = stage.isFullScreen();
            setFSButtonText();
        });
        closeButton.setOnAction(e -> {
            GlobalState.getInstance().eventBus.unsubscribe(callback);
            StageCloseManager.close(stage);
        });

        timeLabel = new Label("");
        entryNumberLabel = new Label("");
        otherInfoLabel = new Label("");
        setEmptyValues();

        entryBox.getChildren().addAll(entryNumberLabel, timeLabel, otherInfoLabel);
        entryBox.setAlignment(Pos.CENTER);
        timeLabel.setStyle("-fx-text-fill: red;");
        entryNumberLabel.setStyle("-fx-text-fill: red;");
        otherInfoLabel.setStyle("-fx-text-fill: red;");

        pane.setStyle("-fx-background-color: #000;");
        pane.setTop(contextMenu);
        pane.setCenter(entryBox);

        stage.setTitle("Lapwise Timing - Last Time Display - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        // Maximizing after show() makes the window open filling the screen.
        stage.setMaximized(true);

        // Refits the text whenever the width changes.
        this.scene.widthProperty().addListener((a) -> adjustFontSizes());
        GlobalState.getInstance().eventBus.subscribe(callback);
        StageCloseManager.addCloseListener(stage, s -> GlobalState.getInstance().eventBus.unsubscribe(callback));

        // Renders once at startup, before any bus event arrives.
        determineAndRenderLastTime();
        // Deferred so the window has real dimensions when the sizes are computed.
        Platform.runLater(this::adjustFontSizes);
    }

    private void adjustFontSizes() {
        double width = this.scene.getWindow().getWidth();
        double height = this.scene.getWindow().getHeight();

        // With a 1000x600 window, the time gets 700x300, the entry number 700x60, and the other
        // info 210x120; entryLabelWidth is used only to derive otherInfoWidth.
        int timeLabelWidth = (int) (width * 0.7);
        int timeLabelHeight = (int) (height * 0.5);
        int entryLabelWidth = (int) (timeLabelWidth * 0.6);
        int entryLabelHeight = (int) (timeLabelHeight * 0.2);
        int otherInfoWidth = entryLabelWidth / 2;
        int otherInfoHeight = (int) (height * 0.2);

        timeLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(timeLabel.getText(), timeLabelWidth, timeLabelHeight)));
        entryNumberLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(entryNumberLabel.getText(), timeLabelWidth, entryLabelHeight)));
        otherInfoLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(otherInfoLabel.getText(), otherInfoWidth, otherInfoHeight)));
    }

    private void setFSButtonText() {
        if (isFullScreen) {
            toggleFSButton.setText("Exit Full Screen");
        } else {
            toggleFSButton.setText("Full Screen");
        }
    }

    private void setEmptyValues() {
        this.timeLabel.setText("00:00:00");
        this.entryNumberLabel.setText("--");
        this.otherInfoLabel.setText("");
    }

    private void determineAndRenderLastTime() {
        // Resets first, so the placeholders remain when no qualifying run or summary is found.
        setEmptyValues();
        UIRunResult lastRunResult = null;

        for (UIRunResult rr : eventState.runResults) {
            long whenMS = rr.getWhenMS();
            // Skips runs with no timestamp (0) and auto-timed runs; because the comparison below
            // is strict, the first of several runs with equal timestamps wins.
            if (whenMS == 0 || rr.isAutoTiming) {
                continue;
            }
            if (lastRunResult == null || lastRunResult.getWhenMS() < whenMS) {
                lastRunResult = rr;
            }
        }
        if (lastRunResult == null) {
            return;
        }

        UIEventEntry lastRunEntry = lastRunResult.getEntry(eventState);
        // Today in the system time zone, used as the table's date filter so only today's runs are
        // compared.
        LocalDateTime todaysDate = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());

        TimingTableConfig ttc = new TimingTableConfig();
        ttc.sorts = new ArrayList<>(0);
        ttc.shouldScoreByDay = false;
        ttc.ignoreNoTime = false;
        ttc.dateFilter = new TimingDateFilter();
        ttc.dateFilter.filterYear = todaysDate.getYear();
        ttc.dateFilter.filterMonth = todaysDate.getMonthValue();
        ttc.dateFilter.filterDay = todaysDate.getDayOfMonth();
        // Fills each table's runResultSummaries map, which the loop below looks up by the run's
        // timing ID.
        ttc.populateRunResultSummariesByID = true;

        TimingTable timingTable = TimingTableBuilder.build(ttc, TimingTableBuilder.buildData(eventState));

        boolean todaysDateFirst = false;
        boolean perClassFirst = false;
        // Every table holding the run's summary sets the labels and resets both flags to true, so
        // if several tables hold it, the last one decides the result.
        for (Table table : timingTable.tables) {
            RunResultSummary rrs = table.runResultSummaries.get(lastRunResult.getId().toTimingID());
            if (rrs == null) {
                continue;
            }
            perClassFirst = true;
            todaysDateFirst = true;
            this.timeLabel.setText(rrs.scorable_display);
            if (lastRunEntry != null && lastRunEntry.getVehicleNumberDisplay() != null) {
                this.entryNumberLabel.setText("#" + lastRunEntry.getVehicleNumberDisplay());
            } else {
                this.entryNumberLabel.setText("");
            }

            // Only cells under RUN-type heading columns are compared against the displayed run.
            List<Integer> columnIndexToCheckFirsts = new ArrayList<>(4);
            for (int i = 0; i < table.heading.cells.size(); i++) {
                HeadingCell hc = table.heading.cells.get(i);
                switch (hc.colType) {
                    case RUN:
                        columnIndexToCheckFirsts.add(i);
                        break;
                    default:
                        break;
                }
            }

            // With no run columns there is nothing to compare, so neither flag is claimed.
            if (columnIndexToCheckFirsts.isEmpty()) {
                perClassFirst = false;
                todaysDateFirst = false;
            } else {
                for (Row row : table.rows) {
                    if (row.entry == null) {
                        continue;
                    }
                    long compClassId = row.entry.entry_class_id.id;
                    // Null when the run has no entry, in which case no comparison ever clears
                    // perClassFirst.
                    Long evtCompClassId = lastRunEntry != null ? lastRunEntry.getCompClass(eventState).getId() : null;
                    for (Integer idx : columnIndexToCheckFirsts) {
                        Cell cell = row.cells.get(idx);
                        // Skips empty cells and the displayed run itself, so the run is never
                        // compared with itself.
                        if (cell.runResult == null || (lastRunResult.getId().equals(cell.runResult.id))) {
                            continue;
                        }
                        // Any positive time strictly below the run's scorable time beats it, e.g.
                        // 44000 against 45000 ms clears the day flag, and also the class flag when
                        // the row has the same class; an equal 45000 clears neither.
                        if (cell.sortableValue != null && cell.sortableValue.intValue() > 0 && cell.sortableValue.intValue() < rrs.scorable_time_ms) {
                            // There is a run recorded on the summary page, it is faster than our current entry
                            todaysDateFirst = false;
                            if (evtCompClassId != null && compClassId == evtCompClassId) {
                                perClassFirst = false;
                            }
                        }
                    }
                }
            }
        }

        // Both flags together give "FTOC! FTOD!".
        String otherInfo = "";
        if (perClassFirst) {
            otherInfo += "FTOC!";
        }
        if (todaysDateFirst) {
            if (!otherInfo.isEmpty()) {
                otherInfo = otherInfo + " ";
            }
            otherInfo += "FTOD!";
        }
        this.otherInfoLabel.setText(otherInfo);
        // The label texts have changed length, so the fonts are refitted.
        Platform.runLater(this::adjustFontSizes);
    }
}
