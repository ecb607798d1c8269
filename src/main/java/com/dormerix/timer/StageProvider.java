package com.dormerix.timer;

import javafx.stage.Stage;

/**
 * Creates the stages of the top-level windows.
 */
public class StageProvider {

    public static Stage createStage() {
        return new Stage();
    }
}
