/*
 * Opens a window for choosing the timing device type, its serial port, a minimum time and a
 * debounce time. Edits go to a working config, so nothing global changes until Save.
 * renderForType() enables the fields the chosen type uses and loads any custom device form. Save
 * checks the numbers and required fields, stops listeners of other types or ports, and copies the
 * values into the interface kept for this type. It then stores the config globally, saves it, and
 * publishes it on the timing config event bus.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.auto_timing.PortHolder;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Timing Device Setup: edits a copy of the timing config; Save stores it and hands it to the timing managers.
 */
public class AutoTimingConfigWindow {
    private final Stage stage;
    /**
     * The working config the controls edit; it replaces the global one only in save().
     */
    private final AutoTimingConfig config;
    private final ComboBox<TimingDeviceType> typeComboBox = new ComboBox<>();
    private final ComboBox<String> portComboBox = new ComboBox<>();
    private final TextField minTimeField = new TextField();
    private final TextField debounceField = new TextField();
    /**
     * Holds the device-specific form, replaced on every type change.
     */
    private final VBox customUIBox = new VBox(10);

    public AutoTimingConfigWindow() {
        AutoTimingConfig current = GlobalState.getInstance().autoTimingConfig;
        // A new object built from the current global config, or a default one when none exists
        // yet.
        config = current != null ? new AutoTimingConfig(current) : new AutoTimingConfig();
        stage = new Stage();

        typeComboBox.getItems().setAll(TimingDeviceType.values());
        typeComboBox.setValue(config.type);
        // Changing the type updates config.type at once and re-renders, so the fields and custom
        // form follow the type before Save.
        typeComboBox.setOnAction(e -> {
            config.type = typeComboBox.getValue();
            renderForType();
        });

        // Editable, since a port such as a pseudo-terminal link may not be listed.
        portComboBox.setEditable(true);
        // Lists the port paths jSerialComm reports when the window opens; the list is not
        // refreshed afterwards.
        for (SerialPort port : SerialPort.getCommPorts()) {
            portComboBox.getItems().add(port.getSystemPortPath());
        }
        portComboBox.setValue(config.portPath);

        // A null value shows as empty text, and save() turns blank text back into null.
        minTimeField.setText(config.minTimeMS != null ? config.minTimeMS.toString() : "");
        debounceField.setText(config.debounceTimeMS != null ? config.debounceTimeMS.toString() : "");

        SimpleForm form = new SimpleForm(List.of(
                new FormField("Device", typeComboBox, null),
                new FormField("Port", portComboBox, "The console's serial port."),
                new FormField("Min Time (ms)", minTimeField, "Finish times below it are ignored."),
                new FormField("Debounce (ms)", debounceField, null)));

        Button saveButton = new Button("Save");
        saveButton.setOnAction(e -> save());
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        HBox bottomButtons = new HBox(10, saveButton, cancelButton);
        bottomButtons.setAlignment(Pos.CENTER);

        BorderPane rootPane = new BorderPane();
        rootPane.setPadding(new Insets(10));
        rootPane.setCenter(new VBox(20, form, customUIBox));
        rootPane.setBottom(bottomButtons);

        // Run once here so the enabled fields and the custom form match the starting type.
        renderForType();

        stage.setTitle("Timing Device Setup");
        stage.setScene(new Scene(rootPane, 550, 350));
    }

    public void show() {
        stage.show();
    }

    private void renderForType() {
        // The port field applies only to types using local ports and debounce only to types that
        // support it; a null type disables debounce.
        portComboBox.setDisable(!config.usesLocalPorts());
        debounceField.setDisable(config.type == null || !config.type.supportsDebounce());

        // Clearing first means a type without a custom UI shows nothing left over from the
        // previous type.
        customUIBox.getChildren().clear();
        if (config.hasCustomUI()) {
            customUIBox.getChildren().add(new Label("Loading devices..."));
            // The form comes from an API thread, and is null when the devices could not be loaded; a form for a type no longer chosen is dropped.
            TimingDeviceType type = config.type;
            // Platform.runLater moves the update onto the JavaFX thread, since scene nodes may
            // only be changed there.
            config.getTimingInterface().getConfigUI(customForm -> Platform.runLater(() -> {
                if (config.type == type) customUIBox.getChildren().setAll(customForm != null ? customForm : new Label("Could not load your devices."));
            }));
        }
    }

    private void save() {
        // Reads the editor text rather than the value, so a typed path that is not in the list is
        // still used.
        String portPath = portComboBox.getEditor().getText().trim();
        try {
            // A blank field becomes null; otherwise the trimmed text is parsed, e.g. " 250 " gives
            // 250 while "2.5" throws and shows the error dialog.
            config.minTimeMS = minTimeField.getText().isBlank() ? null : Integer.valueOf(minTimeField.getText().trim());
            config.debounceTimeMS = debounceField.getText().isBlank() ? null : Integer.valueOf(debounceField.getText().trim());
        } catch (NumberFormatException e) {
            ErrorDialog.showAndWait("Invalid Number", "Invalid Number", "Min time and debounce are whole milliseconds.");
            return;
        }
        // A null type always blocks saving, but an empty port blocks it only for types that use
        // local ports.
        if (config.type == null || (config.usesLocalPorts() && portPath.isEmpty())) {
            ErrorDialog.showAndWait("Incomplete Setup", "Incomplete Setup", "Choose a device and, for a serial console, its port.");
            return;
        }

        // Types without local ports keep their previous portPath.
        if (config.usesLocalPorts()) {
            config.portPath = portPath;
        }

        // A serial port takes one listener, and each device type keeps the interface it was first made with: serial interfaces of
        // other types, or on another port, stop and free their port, so that the saved one can start on its own.
        for (TimingDeviceType type : TimingDeviceType.values()) {
            TimingInterface other = DeviceHolder.getInstance().get(type);
            // Only interfaces that are listening on a local port are stopped, and only if they are
            // another type or use a port other than the one being saved.
            if (other != null && other.amListening && other.config.usesLocalPorts()
                    && (type != config.type || !portPath.equals(other.config.portPath))) {
                other.close();
                other.amListening = false;
                // The port is looked up by the other interface's own path; when no port is held
                // for it, the release is skipped.
                SerialPort otherPort = PortHolder.getInstance().get(other.config.portPath);
                if (otherPort != null) {
                    otherPort.removeDataListener();
                    otherPort.closePort();
                }
            }
        }

        // The interface kept for this type gets the new values.
        TimingInterface timingInterface = config.getTimingInterface();
        // When the kept interface holds another config object, only the port, min time and
        // debounce are copied into it.
        if (timingInterface.config != config) {
            timingInterface.config.portPath = config.portPath;
            timingInterface.config.minTimeMS = config.minTimeMS;
            timingInterface.config.debounceTimeMS = config.debounceTimeMS;
        }
        // Runs after the copy above, so the interface's saved state holds the new values.
        timingInterface.saveState();

        // The global field is set first, then persisted, then published, so any subscriber reading
        // GlobalState finds the same object that was sent.
        GlobalState.getInstance().autoTimingConfig = config;
        GlobalState.getInstance().save();
        GlobalState.getInstance().timingConfigEventBus.publish(config);

        // Reached only on success; every error above returns early with the window still open.
        StageCloseManager.close(stage);
    }
}
