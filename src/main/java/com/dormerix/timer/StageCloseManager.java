package com.dormerix.timer;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Runs listeners when a stage closes, whether the user closes it or the program does.
 */
public class StageCloseManager {

    public static void addCloseListener(Stage stage, Callback<Stage> listener) {
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> listener.call(stage));
    }

    public static void close(Stage stage) {
        stage.close();
    }
}
