/*
 * Table column for choosing an entry's vehicle. A cell normally shows the vehicle as a label.
 * Editing swaps in a combo box, listing the driver's own vehicles followed by the global ones,
 * plus a button that opens a window for creating a vehicle. Choosing a vehicle commits it: its id
 * is written to the entry, the entry is passed to AppEvent.editEventEntry, and focus returns to
 * the table. The event state used for lookups can be replaced through update.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.CreateVehicleWindow;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public class VehicleColumn extends TableColumn<UIEventEntry, UIVehicle> {
    private EventState eventState;
    public VehicleColumn(EventState _eventState) {
        super("Vehicle");
        this.eventState = _eventState;

        this.setCellFactory((column) -> new TableCell<UIEventEntry, UIVehicle>() {
            private final ComboBox<UIVehicle> comboBox = new ComboBox<>();
            private final ObservableList<UIVehicle> itemsForThisRow = FXCollections.observableArrayList();
            private final Label label = new Label();
            // Set while startEdit fills the combo box, so the value change that filling causes
            // does not commit an edit.
            private boolean ignoreListener = false;
            private Double lastPrefWidth = null;

            {
                comboBox.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(UIVehicle vehicle) {
                        // A cell with no vehicle shows N/A.
                        if (vehicle == null)
                            return "N/A";
                        return vehicle.toString();
                    }

                    @Override
                    public UIVehicle fromString(String s) {
                        // Text is never converted back; values come only from the list.
                        return null;
                    }
                });
                comboBox.valueProperty().addListener((observableValue, oldVehicle, newVehicle) -> {
                    // Compares by reference, so the label refreshes whenever a different object is
                    // selected.
                    if (newVehicle != oldVehicle) {
                        label.setText(comboBox.getConverter().toString(newVehicle));
                    }

                    // Commits only a non-null choice made while the cell is editing and outside
                    // startEdit's own setup.
                    if (!ignoreListener && newVehicle != null && isEditing()) {
                        commitEdit(newVehicle);
                    }
                });
                this.setGraphic(label);
                // Keeps the label in step when the cell is reused for another row's vehicle.
                this.itemProperty().addListener((observableValue, oldVehicle, newVehicle) -> {
                    if (newVehicle == null) {
                        label.setText("");
                    } else {
                        label.setText(comboBox.getConverter().toString(newVehicle));
                    }
                });
            }

            @Override
            public void startEdit() {
                super.startEdit();
                ignoreListener = true;
                // The row is looked up by the cell's index, because cells are reused across rows.
                UIEventEntry entry = getTableView().getItems().get(getIndex());

                itemsForThisRow.clear();
                UICompetitor driver = entry.getDriver(eventState);
                if (driver != null) {
                    List<UIVehicle> vehicles = eventState.vehiclesByCompetitor.get(driver.getId());
                    if (vehicles != null) {
                        itemsForThisRow.addAll(vehicles);
                    }
                }
                // Global vehicles are appended after the driver's. For example, a driver with two
                // vehicles and three global vehicles gives a five-item list, own vehicles first.
                itemsForThisRow.addAll(eventState.globalVehicles);

                comboBox.setItems(itemsForThisRow);
                comboBox.setValue(getItem());

                Button btn = new Button("New Vehicle");
                btn.setMinWidth(Double.NEGATIVE_INFINITY); // keep the button at its preferred width
                btn.setOnAction((e) -> {
                    new CreateVehicleWindow((v) -> {
                        AppEvent.addVehicle(eventState, v);
                        // Adds the vehicle to the event state first, then commits it, which also
                        // writes its id to this row's entry.
                        commitEdit(v); // select the newly created vehicle
                    }).showWindow();
                });

                setGraphic(new HBox(5, comboBox, btn));
                comboBox.show();
                // Saves the normal width before widening to 330, so cancelEdit and updateItem can
                // restore it.
                lastPrefWidth = getPrefWidth();
                setPrefWidth(330); // widen the cell while editing
                ignoreListener = false;
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                label.setText(comboBox.getConverter().toString(getItem()));
                setGraphic(label);
                if (lastPrefWidth != null)
                    setPrefWidth(lastPrefWidth);
            }

            @Override
            public void updateItem(UIVehicle vehicle, boolean empty) {
                super.updateItem(vehicle, empty);
                if (empty) {
                    setGraphic(null);
                } else if (isEditing()) {
                    // While editing, the combo box keeps tracking the cell's current value.
                    comboBox.setValue(getItem());
                    setGraphic(comboBox);
                } else {
                    label.setText(comboBox.getConverter().toString(vehicle));
                    setGraphic(label);
                    if (lastPrefWidth != null)
                        setPrefWidth(lastPrefWidth);
                }
            }

            @Override
            public void commitEdit(UIVehicle newVehicle) {
                super.commitEdit(newVehicle);

                UIEventEntry entry = getTableView().getItems().get(getIndex());
                entry.setVehicleId(newVehicle.getId());
                AppEvent.editEventEntry(eventState, entry);

                label.setText(comboBox.getConverter().toString(newVehicle));
                setGraphic(label);

                // Deferred with runLater, so the table takes focus after the current event
                // handling finishes.
                Platform.runLater(() -> {
                    getTableView().requestFocus();
                });
            }
        });

        // Reads through the eventState field, so values follow whatever state update last set.
        this.setCellValueFactory((features) -> new SimpleObjectProperty<>(
                features.getValue().getVehicle(this.eventState)));

    }

    /**
     * Later edits, vehicle lists and cell values use this state.
     */
    public void update(EventState _eventState) {
        this.eventState = _eventState;
    }
}
