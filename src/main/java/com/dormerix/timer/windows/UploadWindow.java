/*
 * Shows an event's unsaved changes waiting to upload and the upload messages received so far, and
 * lets the user start, cancel or drop uploads. A permanent observer on the shared
 * AppStateUploadRequest.observers list calls displayUploadStatus on every message, failure or
 * success. That method rebuilds the pending list from eventState and sets the buttons from the
 * current request's status. upload registers a one-shot observer before starting
 * eventState.upload(). It can also show a continue button that runs a caller's callback after
 * success. showWindow displays the stage and takes the first status snapshot.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class UploadWindow {
  private final Stage stage;
  private final Label statusLabel;
  private final ListView<ListItem> pendingUploadsList;
  private final ListView<String> uploadedList;
  private final EventState eventState;
  /**
   * Created by upload only when a label is given, and replaced on each later call.
   */
  Button continueButton;

  private final Button removeButton;
  private final Button cancelButton;
  private final Button doUploadButton;
  private final VBox bottom;

  /**
   * Per-upload observer that removes itself from the shared list once the upload fails or
   * succeeds.
   */
  AppRequestCallback temporaryObserver;
  AppRequestCallback observer;

  public UploadWindow(EventState eventState) {
    this.eventState = eventState;
    this.stage = new Stage();
    Label headerLabel = new Label("Unsaved changes will show below and move to the right panel as they are uploaded.\n\nAuto-Save is enabled so changes are automatically uploaded in the background.");
    headerLabel.setWrapText(true);
    headerLabel.setPadding(new Insets(0, 0, 10, 0));
    pendingUploadsList = new ListView<>();
    uploadedList = new ListView<>();


    this.doUploadButton = new Button("Start Upload");
    BorderPane rootPane = new BorderPane();
    this.statusLabel = new Label("No upload in progress...");
    this.statusLabel.setStyle("-fx-font-weight: bold;");



    HBox listsBox = new HBox(10, pendingUploadsList, uploadedList);
    HBox buttonsBox = new HBox(10);
    VBox centerContent = new VBox(10, statusLabel, listsBox, buttonsBox);
    centerContent.setAlignment(Pos.CENTER);




    HBox.setHgrow(pendingUploadsList, Priority.ALWAYS);
    HBox.setHgrow(uploadedList, Priority.ALWAYS);
    rootPane.setTop(headerLabel);
    rootPane.setCenter(centerContent);
    rootPane.setPadding(new Insets(10));
    this.removeButton = new Button("Cancel Selected");
    this.cancelButton = new Button("Cancel All Uploads");
    this.doUploadButton.setOnAction(e -> {


      // The cached status is used when it is AVAILABLE. Otherwise an asynchronous check runs, and
      // its callback moves to the JavaFX thread with Platform.runLater before touching the UI or
      // starting the upload.
      if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
        upload(null, null);
        return;
      }

      ServerAvailableChecker.checkIsServerAvailable(status -> {
        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {

          Platform.runLater(() -> upload(null, null));
          return;
        }

        Platform.runLater(() -> {
          ErrorDialog.showAndWait(
                  "Server Not Available",
                  "Server Not Available",
                  "The server is not available. Please check your connection and try again.");
        });
      });
    });
    removeButton.setOnAction(e -> {
      Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
      confirm.setTitle("Confirm Removal");
      confirm.setHeaderText("Remove Change");
      confirm.setContentText("Are you sure you don't want to upload this change?");


      // showAndWait returns an Optional holding the pressed button. Only OK removes the item.
      if (confirm.showAndWait().get() == ButtonType.OK) {
        removeSelectedItem();
      }
    });
    cancelButton.setOnAction(e -> {

      // get uploader
      AppStateUploadRequest appStateUploadRequest = eventState.getUploadRequest();
      if (appStateUploadRequest == null) {
        // Nothing to cancel
        return;
      }

      appStateUploadRequest.cancel();
    });
    buttonsBox.getChildren().addAll(removeButton, cancelButton, doUploadButton);
    // All three buttons start disabled. displayUploadStatus enables Start Upload once it runs, and
    // the listener below ties Cancel Selected to the list selection.
    removeButton.setDisable(true);
    cancelButton.setDisable(true);
    doUploadButton.setDisable(true);

    pendingUploadsList.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
      removeButton.setDisable(newSelection == null);
    });

    Region emptySpace = new Region();
    emptySpace.setPrefHeight(10);
    this.bottom = new VBox(10, emptySpace);
    bottom.setAlignment(Pos.CENTER);
    rootPane.setBottom(bottom);

    Scene scene = new Scene(rootPane, 750, 450);
    this.stage.setTitle("Upload Details");
    this.stage.setScene(scene);

    observer = new AppRequestCallback() {
      @Override
      public void setProgress(float progress) {

      }

      @Override
      public void sendMessage(String message) {
        // Each message refreshes the pending list and status, then appends a timestamped line to
        // the right-hand list.
        displayUploadStatus();
        String timestamp = Dates.format(LocalDateTime.now());

        uploadedList.getItems().add(String.format("%s %s", timestamp, message));
        uploadedList.scrollTo(uploadedList.getItems().size());
      }

      @Override
      public void failed() {
        displayUploadStatus();
      }

      @Override
      public void success() {
        displayUploadStatus();
      }
    };
    // The observer joins a static list shared by all upload requests, so it gets messages from any
    // upload.
    AppStateUploadRequest.observers.add(observer);
  }

  private void displayUploadStatus() {
    if (eventState == null) {
      // no event loaded...
      return;
    }


    List<AppEvent> unsavedDataEntries = eventState.getUnsavedDataEvents();

    // The pending list is cleared and rebuilt on every refresh, so any selection in it is lost.
    this.pendingUploadsList.getItems().clear();
    if (!unsavedDataEntries.isEmpty()) {
      for (AppEvent event : unsavedDataEntries) {
        pendingUploadsList.getItems().add(new ListItem(event));
      }
      pendingUploadsList.scrollTo(pendingUploadsList.getItems().size());
    }

    AppStateUploadRequest appStateUploadRequest = eventState.getUploadRequest();

    if (appStateUploadRequest != null) {

      switch (appStateUploadRequest.getStatus()) {
        // PENDING changes only the label and leaves the buttons as they were.
        case PENDING -> {
          statusLabel.setText("Pending start...");
        }
        // While an upload runs, only cancelling is possible. Each finished state below does the
        // reverse.
        case STARTED -> {
          cancelButton.setDisable(false);
          doUploadButton.setDisable(true);
          statusLabel.setText("Uploading...");
        }

        case FAILED -> {
          cancelButton.setDisable(true);
          doUploadButton.setDisable(false);
          statusLabel.setText("Last attempt failed.");
        }

        case SUCCESS -> {
          cancelButton.setDisable(true);
          doUploadButton.setDisable(false);
          statusLabel.setText("Last upload completed successfully.");
        }

        case CANCELLED -> {
          cancelButton.setDisable(true);
          doUploadButton.setDisable(false);
          statusLabel.setText("Upload cancelled.");
        }

        default -> {
        }
      }

    } else {
      // With no request yet, the user may start one. Cancel is left as it was.
      statusLabel.setText("Upload not started.");
      doUploadButton.setDisable(false);
    }

  }

  /**
   * Refreshing after showing makes the window open with current lists and status, not the empty
   * initial ones.
   */
  public void showWindow() {
    stage.show();
    stage.toFront();

    displayUploadStatus();
  }

  public void close() {
    StageCloseManager.close(stage);
  }

  /**
   * A null continueButtonText skips the continue button. successCB is only called through that
   * button, so it goes unused then. Start Upload calls this with both arguments null.
   */
  public void upload(String continueButtonText, EmptyCallback successCB) {

    // Removes any button left by an earlier call, so at most one continue button is shown.
    if (this.continueButton != null) {
      bottom.getChildren().remove(continueButton);
    }

    if (continueButtonText != null) {
      this.continueButton = new Button("Uploading...");
      continueButton.setDisable(true);
      continueButton.setAlignment(Pos.CENTER);
      bottom.getChildren().add(continueButton);
    }

    temporaryObserver = new AppRequestCallback() {
      @Override
      public void failed() {
        // The removal is posted to the JavaFX thread rather than done inside the callback.
        Platform.runLater(() -> {
          AppStateUploadRequest.observers.remove(this);
        });
      }

      @Override
      public void success() {
        Platform.runLater(() -> {
          AppStateUploadRequest.observers.remove(this);
        });
        // On success, the placeholder becomes a live button with the caller's label that runs
        // successCB. On failure it stays disabled and reads "Uploading...".
        if (continueButtonText != null) {
          continueButton.setOnAction(e -> successCB.call());
          continueButton.setDisable(false);
          continueButton.setText(continueButtonText);
        }
      }
    };
    // Registered before eventState.upload() so that no outcome reported by that call is missed.
    AppStateUploadRequest.observers.add(temporaryObserver);
    eventState.upload();
  }

  /**
   * Removes the chosen change from the view and from the list returned by getUnsavedDataEvents,
   * saves the event state, and logs an "ignored-item-for-upload" entry naming the dropped event.
   */
  private void removeSelectedItem() {
    ListItem selected = pendingUploadsList.getSelectionModel().getSelectedItem();
    if (selected == null) return;

    pendingUploadsList.getItems().remove(selected);
    eventState.getUnsavedDataEvents().remove(selected.event);
    eventState.save();

    eventState.writeLog(new GenericEvent("ignored-item-for-upload", selected.event));
  }

  /**
   * Wraps an AppEvent so the ListView, which shows each item's toString, displays the event's
   * readable form for this event state.
   */
  private class ListItem {
    AppEvent event;

    ListItem(AppEvent event) {
      this.event = event;
    }

    @Override
    public String toString() {
      return event.toReadable(eventState);
    }
  }
}
