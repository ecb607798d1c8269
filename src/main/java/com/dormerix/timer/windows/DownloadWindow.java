/*
 * Wraps an AppStateFetchRequest in a window. download builds the request with a callback that
 * drives the progress bar, appends messages to a list and reports the outcome, and it wires Cancel
 * to cancel the request. finish runs at most once, guarded by done: it turns Cancel into Close,
 * optionally closes the stage and calls onDone. The constructor only builds the UI, showWindow
 * displays it and download starts the fetch, so these are separate calls.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Downloads an event's data from the server into its state, showing the progress and the messages of the download.
 */
public class DownloadWindow {
    private final Stage stage;
    private final EventState eventState;
    private final Label statusLabel = new Label("Downloading...");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final ListView<String> messagesList = new ListView<>();
    private final Button cancelButton = new Button("Cancel");
    private boolean done = false;

    public DownloadWindow(EventState eventState) {
        this.eventState = eventState;
        this.stage = new Stage();

        statusLabel.setStyle("-fx-font-weight: bold;");
        progressBar.setMaxWidth(Double.MAX_VALUE);

        VBox root = new VBox(10, statusLabel, progressBar, messagesList, cancelButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));

        // The title uses the event's string form when an event is set and a generic title
        // otherwise.
        stage.setTitle(eventState.event != null ? "Download - " + eventState.event : "Download Event");
        stage.setScene(new Scene(root, 500, 350));
    }

    public void showWindow() {
        stage.show();
    }

    /** Runs the download; onDone gets true once the state holds the downloaded data, false on failure or cancel. */
    public void download(Callback<Boolean> onDone, boolean closeWhenDone) {
        AppStateFetchRequest request = new AppStateFetchRequest(eventState, new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                // Progress arrives as 0..100 and ProgressBar takes 0..1; e.g. 40 becomes 0.4.
                progressBar.setProgress(progress / 100f);
            }

            @Override
            public void sendMessage(String message) {
                messagesList.getItems().add(message);
                // Scrolls to the newest message so it stays in view.
                messagesList.scrollTo(messagesList.getItems().size() - 1);
            }

            @Override
            public void failed() {
                // Called from the job's thread.
                Platform.runLater(() -> {
                    statusLabel.setText("Download failed.");
                    // A failure never closes the window, so the messages stay readable.
                    finish(onDone, false, false);
                });
            }

            @Override
            public void success() {
                statusLabel.setText("Download complete.");
                progressBar.setProgress(1);
                // Whether a success closes the window depends on closeWhenDone.
                finish(onDone, true, closeWhenDone);
            }
        });

        cancelButton.setOnAction(e -> {
            request.cancel();
            // A cancel always closes the window and reports false. A success or failure arriving
            // later is ignored through done.
            finish(onDone, false, true);
        });

        request.fetch();
    }

    private void finish(Callback<Boolean> onDone, boolean success, boolean close) {
        // Whichever of cancel, failure or success comes first decides the result; onDone is never
        // called twice.
        if (done) return;
        done = true;

        cancelButton.setText("Close");
        // After finishing, the button only closes the stage; it no longer touches the request.
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        if (close) {
            StageCloseManager.close(stage);
        }
        onDone.call(success);
    }
}
