/*
 * Builds a four-field vehicle form. Its Save action, also bound to Ctrl+Enter, parses the year,
 * builds a CreateVehicleSchema, closes the window and then hands the callback a UIVehicle with an
 * ID from ID.createLocal. Cancel, also bound to Escape, closes without calling the callback. The
 * constructor only builds the stage; showWindow must be called to display it.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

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
import javafx.stage.Stage;

/**
 * Creates a vehicle; the callback gets it only when it is saved.
 */
public class CreateVehicleWindow {

    private final Stage stage;

    public CreateVehicleWindow(Callback<UIVehicle> cb) {
        stage = new Stage();

        BorderPane rootPane = new BorderPane();
        rootPane.setPadding(new Insets(10));
        Scene scene = new Scene(rootPane, 400, 250);

        ShortcutManager sm = new ShortcutManager(scene);
        // All four inputs are text fields. Without this setting, Ctrl+Enter and Escape would be
        // ignored whenever a field has focus.
        sm.setAllowHandleInTextInputs(true);

        TextField colorField = new TextField();
        TextField yearField = new TextField();
        TextField makeField = new TextField();
        TextField modelField = new TextField();

        Button saveButton = sm.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save", () -> {
            Integer year = null;
            // A blank year becomes null. Example: " 2004 " is trimmed and parsed to 2004, while
            // "20 04" or "abc" shows the error and returns, leaving the window open with the typed
            // values.
            if (!yearField.getText().isBlank()) {
                try {
                    year = Integer.parseInt(yearField.getText().trim());
                } catch (NumberFormatException e) {
                    ErrorDialog.showAndWait("Invalid Year", "Invalid Year", "The year must be a number, for example 2004.");
                    return;
                }
            }

            // Color, make and model are passed as typed, untrimmed, so they may be empty strings.
            CreateVehicleSchema createVehicleSchema = new CreateVehicleSchema()
                    .color(colorField.getText())
                    .make(makeField.getText())
                    .model(modelField.getText())
                    .year(year);

            // The window closes before the callback runs, so the callback runs after the form is
            // gone.
            StageCloseManager.close(stage);
            cb.call(new UIVehicle(createVehicleSchema, ID.createLocal()));
        });
        // Passing false keeps Escape working while leaving it out of any status bar.
        Button cancelButton = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);

        HBox bottomButtons = new HBox(10, saveButton, cancelButton);
        bottomButtons.setAlignment(Pos.CENTER);

        rootPane.setCenter(new SimpleForm(List.of(
                new FormField("Color", colorField, null),
                new FormField("Year", yearField, null),
                new FormField("Make", makeField, null),
                new FormField("Model", modelField, null))));
        rootPane.setBottom(bottomButtons);

        stage.setTitle("New Vehicle");
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
    }
}
