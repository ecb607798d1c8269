package com.dormerix.timer;

import com.dormerix.timer.state.GlobalState;

import javafx.stage.Stage;

public class Logout {

    /** Forgets the device code and token, closes the window and asks to sign in again. */
    public static void resetAndLogout(Stage stage) {
        GlobalState state = GlobalState.getInstance();
        state.deviceCode = null;
        state.token = null;
        state.save();

        StageCloseManager.close(stage);
        DormeRixApplication.signInAndSelectEvent();
    }
}
