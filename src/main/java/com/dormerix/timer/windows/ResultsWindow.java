/*
 * Opens a separate stage showing a ResultsTable for one event. The table is filled once from the
 * EventState when the window is built, then filled again from that same state on every event bus
 * message, whatever its kind, until the stage closes.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The results table in a window of its own, kept up to date with every change.
 */
public class ResultsWindow {

    public ResultsWindow(MainWindow mainWindow, EventState eventState) {
        Stage stage = StageProvider.createStage();
        ResultsTable resultsTable = new ResultsTable(mainWindow);
        resultsTable.update(eventState);

        stage.setTitle("Event Timer - Results - " + eventState.event.toString());
        stage.setScene(new Scene(resultsTable, 860, 480));
        stage.show();

        // The listener is kept in a local so that the same instance can be unsubscribed on close;
        // otherwise the bus would keep updating a closed table.
        Callback<AppEvent> callback = appEvent -> resultsTable.update(eventState);
        GlobalState.getInstance().eventBus.subscribe(callback);
        StageCloseManager.addCloseListener(stage, s -> GlobalState.getInstance().eventBus.unsubscribe(callback));
    }
}
