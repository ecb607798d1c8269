/*
 * Shows a small window that records one timed run, with optional penalties, for a given entry. The
 * constructor builds the UIRunResult up front, with a local ID and the next run number, and a
 * PenaltyManager bound to it that the penalties window edits. saveCurrent parses the time, stamps
 * duration and time of saving, passes the run to AppEvent.newRunResult, applies the pending
 * penalties, then calls the callback. Cancel calls the callback with null. "Save + Add Another"
 * closes and reopens the window for the same entry.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddTimeWindow {

    private final Stage stage;
    private final TextField timeField;
    /**
     * Not final because the click handler that sets this button's text is written inside the very
     * statement that assigns it, and it reads the field when clicked.
     */
    private Button penaltiesButton;
    private final EventState eventState;

    private final PenaltyManager penaltyManager;
    private final Callback<UIRunResult> cb;
    private final UIRunResult newRunResult;

    public AddTimeWindow(EventState eventState, UIEventEntry entry, Callback<UIRunResult> cb) {
        this.eventState = eventState;
        stage = new Stage();

        this.cb = cb;

        BorderPane rootPane = new BorderPane();

        HBox bottomButtonsWrapper = new HBox(10);
        VBox bottomWrapper = new VBox(10);
        VBox centerWrapper = new VBox(20);

        bottomButtonsWrapper.setAlignment(Pos.CENTER);

        bottomWrapper.getChildren().add(bottomButtonsWrapper);

        rootPane.setCenter(centerWrapper);
        rootPane.setBottom(bottomWrapper);
        rootPane.setPadding(new Insets(10));

        Scene scene = new Scene(rootPane, 730, 300);

        this.newRunResult = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
        // For example, an entry with 2 runs gets run number 3. The number is fixed when the window
        // is built, and each reopened window computes its own.
        this.newRunResult.setRunNumber(entry.getRunCount(eventState) + 1); // The new run is the count of existing + 1.

        ShortcutManager sm = new ShortcutManager(scene);
        sm.setAllowHandleInTextInputs(true);

        String entryStr = entry.toReadable(eventState);

        List<FormField> formFields = new ArrayList<>();

        TextField entryField = new TextField();
        entryField.setEditable(false);
        entryField.setText(entryStr);
        this.timeField = new TextField();

        Button saveAndCloseBtn = sm.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save", () -> {
            if (!saveCurrent()) return;
            StageCloseManager.close(stage);
        });

        // Alt+Enter has no button of its own. After a successful save, the new window for the same
        // entry builds its own run result and run number.
        ShortcutManager.Shortcut addAnotherShortcut = new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN), "Save + Add Another for Same Entry", () -> {
            if (!saveCurrent()) return;
            StageCloseManager.close(stage);

            // Re-open a new window for adding another.
            new AddTimeWindow(eventState, entry, cb);
        });
        sm.add(addAnotherShortcut);

        // The manager is bound to this window's run result and starts from an empty penalty list,
        // since the run is new.
        this.penaltyManager = new PenaltyManager(eventState, false, entry.getId(), this.newRunResult, new ArrayList<>(0));

        KeyCodeCombination combination = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
        penaltiesButton = sm.createButton(combination, "Penalties", () -> {
            // The button label changes only when the penalties dialog is confirmed. It then shows
            // the shortcut name and the manager's final penalties in readable form.
            new PenaltiesWindow(this.penaltyManager, confirmed -> {
                if (confirmed) {
                    // Update the button to indicate the state.
                    penaltiesButton.setText(String.format("[%s] Penalties (%s)", combination.getName(), UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties())));
                }
            });
        });

        formFields.add(new FormField("Entry", entryField, null));
        formFields.add(new FormField("Time", this.timeField, null));
        formFields.add(new FormField("Penalties", this.penaltiesButton, null));

        SimpleForm form = new SimpleForm(formFields);

        centerWrapper.getChildren().add(form);

        // Add a "cancel" button.
        Button cancelBtn = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
            // Penalties picked in the dialog are applied only inside saveCurrent, so cancelling
            // here drops them.
            StageCloseManager.close(stage);
            cb.call(null);
        }, false);

        bottomButtonsWrapper.getChildren().addAll(saveAndCloseBtn, cancelBtn);

        bottomWrapper.getChildren().add(sm.createStatusBar());

        stage.setTitle(String.format("Add Time For %s", entryStr));
        stage.setScene(scene);
        stage.show();

        timeField.requestFocus();
    }

    /**
     * Returns false and keeps the window open when the time does not parse. Otherwise the run is
     * recorded and true is returned.
     */
    private boolean saveCurrent() {
        ParsedTime processed = new ParsedTime(this.timeField.getText());
        processed.parse();

        if (!processed.isValid()) {
            ErrorDialog.showAndWait("Invalid Time", "Invalid Time Entered", "That time is invalid.\nExample valid values: 100, 100s, 1m30s");
            return false;
        }

        // getTimeMS gives the duration in milliseconds as parsed from inputs such as "100", "100s"
        // or "1m30s".
        this.newRunResult.setDuration(processed.getTimeMS());

        // The timestamp is taken at save time, not when the window opened, and is formatted for
        // the server by Dates.
        String nowStr = Dates.formatForServer(LocalDateTime.now());
        this.newRunResult.setWhen(nowStr);

        AppEvent.newRunResult(eventState, this.newRunResult);

        // Penalties are applied only after the run result has gone to AppEvent.newRunResult, and
        // only on a successful save.
        this.penaltyManager.apply();

        this.cb.call(this.newRunResult);
        return true;
    }
}
