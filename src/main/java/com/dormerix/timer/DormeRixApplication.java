package com.dormerix.timer;

import com.dormerix.api.DefaultApi;
import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.SelectEventWindow;
import com.dormerix.timer.windows.TextPromptDialog;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.media.Media;
import javafx.stage.Stage;
import javafx.stage.Window;

public class DormeRixApplication extends Application {

    /** Played by the DormeRix Mobile timing when a time comes in. */
    public static Media dingSound;

    public static void main(String[] args) {
        launch(args);
        // The serial ports' listener threads would keep the program running.
        System.exit(0);
    }

    @Override
    public void start(Stage primaryStage) {
        dingSound = new Media(DormeRixApplication.class.getResource("ding.wav").toExternalForm());
        API.instance = new DefaultApi(System.getProperty("dormerix.api.url", API.DEFAULT_URL));

        // Quit once no window is left, but not in between, when one window replaces another (sign-in, logout, a replaced event).
        Platform.setImplicitExit(false);
        Window.getWindows().addListener((ListChangeListener<Window>) change -> Platform.runLater(() -> {
            if (Window.getWindows().isEmpty()) Platform.exit();
        }));

        signInAndSelectEvent();
    }

    /** Asks for the device code and token when none are saved or the server refuses them, then opens an event. */
    static void signInAndSelectEvent() {
        GlobalState state = GlobalState.getInstance();
        while (true) {
            if (state.deviceCode == null || state.token == null) {
                Optional<String> deviceCode = new TextPromptDialog("Sign In", "Device Code", "This computer's device code:").showAndWait();
                Optional<String> token = deviceCode.isPresent() ? new TextPromptDialog("Sign In", "Token", "Your token:").showAndWait() : Optional.empty();
                if (token.isEmpty()) {
                    Platform.exit();
                    return;
                }
                state.deviceCode = deviceCode.get().trim();
                state.token = token.get().trim();
            }

            if (getSignInStatusCode(state) != 401) break;

            state.deviceCode = null;
            state.token = null;
            ErrorDialog.showAndWait("Sign In Failed", "Sign In Failed", "The server does not know this device code and token.");
        }
        state.save();

        new SelectEventWindow(eventState -> new MainWindow(eventState).start()).showWindow();
    }

    /** The status code of a call that needs sign-in (0 when the server cannot be reached). Waits for it, so that no window-less moment lets the program quit. */
    private static int getSignInStatusCode(GlobalState state) {
        CompletableFuture<Integer> statusCode = new CompletableFuture<>();
        try {
            API.instance.dormerixApiEventApiGetMyEventsAsync(state.deviceCode, state.token, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int code, Map<String, List<String>> responseHeaders) {
                    statusCode.complete(code);
                }

                @Override
                public void onSuccess(List<EventSchema> events, int code, Map<String, List<String>> responseHeaders) {
                    statusCode.complete(code);
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
            return statusCode.get();
        } catch (Exception e) {
            Logger.log("DormeRixApplication", "Could not check the sign-in.", e);
            return 0;
        }
    }
}
