/*
 * Builds a stage with a status label, an event list and an Open button, then starts an async
 * request for the user's events, using the device code and token from GlobalState. The stage is
 * not shown until showWindow is called. Events from the server fill the list, and any failure,
 * whether thrown at once or reported later, falls back to events saved on disk. Open prefers a
 * saved state that holds its event; otherwise it downloads a new EventState through
 * DownloadWindow. Only then does it close this stage and pass the state to the callback.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Lists the account's events, or the saved ones when the server can't be reached. The chosen event's saved state is used,
 * or else the event is downloaded; the callback then gets the ready state, on the FX thread.
 */
public class SelectEventWindow {
    private final Stage stage;
    private final Callback<EventState> cb;
    /**
     * The text is replaced once the request succeeds or the saved-events fallback runs.
     */
    private final Label statusLabel = new Label("Loading your events...");
    private final ListView<UIEvent> eventsList = new ListView<>();

    public SelectEventWindow(Callback<EventState> cb) {
        this.cb = cb;
        this.stage = new Stage();

        Button openButton = new Button("Open");
        openButton.setOnAction(e -> open());

        VBox root = new VBox(10, statusLabel, eventsList, openButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));
        VBox.setVgrow(eventsList, Priority.ALWAYS);

        stage.setTitle("Select Event");
        stage.setScene(new Scene(root, 450, 400));

        // Only the request is started here, so the list may still be empty or filling when the
        // window first appears.
        try {
            API.instance.dormerixApiEventApiGetMyEventsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    // API callbacks arrive off the FX thread, so label and list changes are sent
                    // there with Platform.runLater.
                    Platform.runLater(SelectEventWindow.this::showSavedEvents);
                }

                @Override
                public void onSuccess(List<EventSchema> events, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        statusLabel.setText("Select an event:");
                        for (EventSchema event : events) {
                            eventsList.getItems().add(new UIEvent(event));
                        }
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // An ApiException thrown by the call itself is handled here, on the calling thread,
            // without runLater.
            showSavedEvents();
        }
    }

    /** Without the server, lists the events saved on this computer, which open from their saved state. */
    private void showSavedEvents() {
        // With no saved states, only the connection message shows and the list stays empty.
        List<EventState> savedStates = EventState.loadSavedEventStates();
        statusLabel.setText(savedStates.isEmpty() ? "Could not load your events. Check your connection." : "Could not load your events. Events saved on this computer:");
        for (EventState saved : savedStates) {
            // The items are the saved UIEvent objects, and open() loads their state again by id.
            eventsList.getItems().add(saved.event);
        }
    }

    public void showWindow() {
        stage.show();
    }

    private void open() {
        UIEvent event = eventsList.getSelectionModel().getSelectedItem();
        // With nothing selected, Open does nothing.
        if (event == null) return;

        EventState saved = EventState.loadEventState(event.getId());
        // A saved state whose event is null counts as missing, and the event is downloaded again.
        if (saved != null && saved.event != null) {
            StageCloseManager.close(stage);
            cb.call(saved);
            return;
        }

        EventState eventState = new EventState(event.getId());
        DownloadWindow downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        // On a failed download this stage stays open and the callback is not called, so the user
        // can choose again.
        downloadWindow.download(success -> {
            if (success) {
                StageCloseManager.close(stage);
                cb.call(eventState);
            }
        }, true);
    }
}
