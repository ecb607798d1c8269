/*
 * Builds and shows a form window that creates one event entry and the vehicle it uses. The
 * constructor fills the class and payment dropdowns from providers built on eventState.event, then
 * binds Ctrl+Enter, Alt+Enter and Escape through a ShortcutManager. Both save paths go through
 * saveCurrent, which checks the number, asks about duplicates, copies the field values onto the
 * UIEventEntry made at construction, and hands it with a new UIVehicle to the callback as an
 * AddEntryResult. Cancel hands null to the same callback. "Save & Add Another" closes this window
 * and opens a fresh one with the same state and callback, so one callback can receive many
 * results.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddEntryWindow {

    private final Stage stage;
    private final TextField entryNumberField;
    private final TextField driverNameField;
    private final TextField coDriverNameField;
    private final ComboBox<String> classSelectionComboBox;
    private final TextField vehicleColorField;
    private final TextField vehicleYearField;
    private final TextField vehicleMakeField;
    private final TextField vehicleModelField;
    private final ComboBox<String> paymentOptionSelectionComboBox;
    private final CheckBox paidCheckBox;
    private final TextArea noteField;
    private final EventState eventState;

    /**
     * Called once with an AddEntryResult on each successful save, or with null on cancel.
     */
    private final Callback<AddEntryResult> cb;

    /**
     * Made once per window and changed in place by saveCurrent. If a save fails after some setters
     * have run (for example on a bad year), those values stay on the object until a later save
     * sets them again. The entry reaches the callback only on success.
     */
    private final UIEventEntry newEventEntry;
    private final CompClassOptionsProvider compClassOptionsProvider;
    private final PaymentOptionsProvider paymentOptionsProvider;

    /**
     * Building the window also shows it and focuses the number field, so callers only construct
     * it.
     */
    public AddEntryWindow(EventState eventState, Callback<AddEntryResult> cb) {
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

        Scene scene = new Scene(rootPane, 730, 550);

        // The entry is created before any field exists, so each window, including one reopened by
        // "Save & Add Another", starts from its own new entry.
        newEventEntry = UIEventEntry.createNew(eventState);

        ShortcutManager sm = new ShortcutManager(scene);
        sm.setAllowHandleInTextInputs(true);

        List<FormField> formFields = new ArrayList<>();

        entryNumberField = new TextField();
        driverNameField = new TextField();
        coDriverNameField = new TextField();
        classSelectionComboBox = new ComboBox<>();
        vehicleColorField = new TextField();
        vehicleYearField = new TextField();
        vehicleMakeField = new TextField();
        vehicleModelField = new TextField();
        paymentOptionSelectionComboBox = new ComboBox<>();
        paidCheckBox = new CheckBox();
        noteField = new TextArea();

        compClassOptionsProvider = new CompClassOptionsProvider(eventState.event);
        classSelectionComboBox.setItems(compClassOptionsProvider.compClassesList);
        paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        paymentOptionSelectionComboBox.setItems(paymentOptionsProvider.paymentOptions);

        // If saveCurrent returns false the window stays open, so the user can correct the input.
        Button saveAndCloseBtn = sm.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save & Close", () -> {
            if (saveCurrent()) {
                StageCloseManager.close(stage);
            }
        });

        // This shortcut gets no button in the layout; it exists only through sm.add below. The new
        // window shares eventState and cb, so every entry saved along the chain reaches the same
        // callback.
        ShortcutManager.Shortcut addAnotherShortcut = new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN), "Save & Add Another", () -> {
            if (saveCurrent()) {
                StageCloseManager.close(stage);

                // Re-open a new window for adding another.
                new AddEntryWindow(eventState, cb);
            }
        });
        sm.add(addAnotherShortcut);

        // Add the form fields.
        formFields.add(new FormField("Number", entryNumberField, null));
        formFields.add(new FormField("Name", driverNameField, null));

        // Boolean.TRUE.equals treats a null flag as false. saveCurrent repeats the same test, so
        // the co-driver name is read only when its field is shown.
        if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
            formFields.add(new FormField("Co-Driver Name", coDriverNameField, null));
        }

        formFields.add(new FormField("Class", classSelectionComboBox, null));

        vehicleColorField.setTooltip(new Tooltip("Vehicle Color"));
        vehicleYearField.setTooltip(new Tooltip("Vehicle Year"));
        vehicleMakeField.setTooltip(new Tooltip("Vehicle Make"));
        vehicleModelField.setTooltip(new Tooltip("Vehicle Model"));
        vehicleColorField.setPrefWidth(75);
        vehicleYearField.setPrefWidth(75);
        vehicleMakeField.setPrefWidth(100);
        vehicleModelField.setPrefWidth(100);

        formFields.add(new FormField("Vehicle", new HBox(10,
                new VBox(5, new Label("Color"), vehicleColorField),
                new VBox(5, new Label("Year"), vehicleYearField),
                new VBox(5, new Label("Make"), vehicleMakeField),
                new VBox(5, new Label("Model"), vehicleModelField)
        ), "At least one."));

        formFields.add(new FormField("Payment", paymentOptionSelectionComboBox, null));

        formFields.add(new FormField("Paid", paidCheckBox, null));

        formFields.add(new FormField("Note", noteField, null));

        SimpleForm form = new SimpleForm(formFields);

        centerWrapper.getChildren().add(form);

        // Add a "cancel" button.
        Button cancelBtn = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
            // Escape closes the window and reports null, so the caller can tell a cancel apart
            // from a save.
            StageCloseManager.close(stage);
            cb.call(null);
        }, false);

        bottomButtonsWrapper.getChildren().addAll(saveAndCloseBtn, cancelBtn);

        bottomWrapper.getChildren().add(sm.createStatusBar("Tip: Up/Down arrows to select in dropdowns."));

        stage.setTitle(String.format("Add Entry for %s", eventState.event));
        stage.setScene(scene);
        stage.show();

        // Focus is requested after show() so the number field receives it once the window is on
        // screen.
        entryNumberField.requestFocus();
    }

    /**
     * Returns true only after the callback has received the result. Every false return leaves the
     * window open.
     */
    private boolean saveCurrent() {
        // A valid entry number is required.
        String rawTextValue = TextIntegerFieldCellFactory.prepareRawValue(entryNumberField.getText());
        // The raw text is cleaned first and then parsed. A null result rejects the save without a
        // dialog, and the cleaned text is kept to be stored next to the number.
        Integer vehicleNumber = TextIntegerFieldCellFactory.getValue(rawTextValue);
        if (vehicleNumber == null) {
            return false;
        }

        // Each existing entry is then checked. A match needs an equal vehicle number and a driver
        // name that is equal when both are lower-cased. For example, an existing #12 "Sam" matches
        // a new 12 "sam". An existing entry with a null name never matches, because the new name
        // is compared lower-cased and so is never null.
        String driverName = this.driverNameField.getText();

        // Check for duplicates.
        for (UIEventEntry eventEntry: eventState.entries) {
            String existingDriverName = eventEntry.getDriverName(eventState);
            if (existingDriverName != null) {
                existingDriverName = existingDriverName.toLowerCase();
            }
            if (Objects.equals(eventEntry.getVehicleNumber(), vehicleNumber) && Objects.equals(existingDriverName, driverName.toLowerCase())) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Duplicate Entry");
                alert.setHeaderText(String.format("Duplicate For #%s %s", vehicleNumber, driverName));
                alert.setContentText(String.format("There is already an entry with the number %s and name %s.\nContinue and add another with the same name and number?", vehicleNumber, driverName));
                // Any answer other than OK, including closing the dialog, cancels the save. After
                // OK the loop goes on, so a second matching entry asks again.
                if (alert.showAndWait().get() != ButtonType.OK) {
                    // Cancel save, give the user a chance to edit the values.
                    return false;
                }
            }
        }

        this.newEventEntry.setVehicleNumber(rawTextValue, vehicleNumber);

        this.newEventEntry.setDriverName(driverName);
        if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
            this.newEventEntry.setCoDriverName(this.coDriverNameField.getText());
        }
        // The class and payment ids are looked up from the selected display text through the same
        // providers that supplied the dropdown items.
        this.newEventEntry.setCompClassId(this.compClassOptionsProvider.getIdFromText(this.classSelectionComboBox.getSelectionModel().getSelectedItem()));

        // The vehicle is built from the four fields as typed. Only the year is parsed.
        CreateVehicleSchema createVehicleSchema = new CreateVehicleSchema();
        createVehicleSchema.color(this.vehicleColorField.getText());
        createVehicleSchema.make(this.vehicleMakeField.getText());
        createVehicleSchema.model(this.vehicleModelField.getText());
        try {
            // A blank year becomes null. Otherwise the text is trimmed and parsed, so " 2004 "
            // gives 2004 and "04a" shows the dialog below and aborts.
            createVehicleSchema.year(!this.vehicleYearField.getText().isBlank() ? Integer.parseInt(this.vehicleYearField.getText().trim()) : null);
        } catch (NumberFormatException e) {
            ErrorDialog.showAndWait("Invalid Year", "Invalid Year", "The year must be a number, for example 2004.");
            return false;
        }

        // The vehicle gets a locally made ID, and the entry keeps only that ID. The caller
        // therefore needs newVehicle from the result to store the vehicle itself.
        UIVehicle newVehicle = new UIVehicle(createVehicleSchema, ID.createLocal());
        this.newEventEntry.setVehicleId(newVehicle.getId());

        this.newEventEntry.setPaymentOptionId(this.paymentOptionsProvider.getIdFromText(this.paymentOptionSelectionComboBox.getSelectionModel().getSelectedItem()));
        this.newEventEntry.setIsPaid(this.paidCheckBox.isSelected());
        // An empty note is not passed on, so the note is set only when text was typed.
        if (!this.noteField.getText().isEmpty()) {
            this.newEventEntry.setNote(this.noteField.getText());
        }

        // The callback runs before true is returned, so the caller has the result before the
        // window closes.
        this.cb.call(new AddEntryResult(this.newEventEntry, newVehicle));

        return true;
    }

    /**
     * Carries the entry together with its vehicle, because the entry refers to the vehicle only by
     * ID.
     */
    public static class AddEntryResult {
        public UIEventEntry newEntry;
        public UIVehicle newVehicle;

        public AddEntryResult(UIEventEntry newEntry, UIVehicle newVehicle) {
            this.newEntry = newEntry;
            this.newVehicle = newVehicle;
        }
    }

}
