/*
 * Opens a maximized window that shows an event's times in a TimesTable registered with the timing
 * manager. The table is refreshed once at open, then again for every event published on the global
 * event bus. Closing the window unsubscribes that callback and removes the table from the timing
 * manager.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class TimesListWindow {
  private final EventState eventState;
  private final TimesTable timesTable;

  private final Scene scene;

  private final BorderPane root;

  public TimesListWindow(TimingManager timingManager, EventState eventState) {
    this.eventState = eventState;
    Stage stage = StageProvider.createStage();
    HBox bottom = new HBox(10);
    this.root = new BorderPane();
    this.scene = new Scene(root, 860, 480);
    this.timesTable = new TimesTable(timingManager, scene, eventState);

    root.setCenter(timesTable);
    root.setBottom(bottom);

    stage.setTitle("Sideways Data - Times List - " + eventState.event.toString());
    stage.setScene(scene);
    stage.show();
    stage.setMaximized(true);

    StageCloseManager.addCloseListener(stage, unused -> {
      timingManager.removeTable(timesTable);
    });

    // The same callback instance is kept so the close listener unsubscribes exactly what was
    // subscribed.
    Callback<AppEvent> callback = appEvent -> renderTable();
    renderTable();
    GlobalState.getInstance().eventBus.subscribe(callback);
    StageCloseManager.addCloseListener(stage, unused -> GlobalState.getInstance().eventBus.unsubscribe(callback));

  }

  private void renderTable() {
    timesTable.update(eventState);
  }

}
