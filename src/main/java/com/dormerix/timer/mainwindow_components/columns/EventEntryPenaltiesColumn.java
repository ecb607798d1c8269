/*
 * Shows each entry's penalties in a table column as readable text. Each row has an Edit button
 * that opens the penalty window, plus -C and +C buttons when the event type scores cones. Cells,
 * their buttons and the value factory read the eventState field when they run, not when the column
 * was built, so update() changes what they use next. Rows sort by total penalty duration.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

// The penalties of an entry (its own and its runs'), as RunResultsPenaltiesColumn shows those of a run.
public class EventEntryPenaltiesColumn extends TableColumn<UIEventEntry, List<UIPenalty>> {
    private EventState eventState;

    public EventEntryPenaltiesColumn(EventState _eventState, PenaltyWindowManager penaltyWindowManager) {
        super("Penalties");
        this.eventState = _eventState;

        // Consumes space and enter presses before the cone buttons see them, so a key press on a
        // focused cone button does not change the count.
        EventHandler<KeyEvent> ignoreEnterPressed = (event) -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                event.consume();
            }
        };

        setCellFactory(column -> new TableCell<UIEventEntry, List<UIPenalty>>() {
            private final HBox hbox = new HBox(5);
            private final Label label = new Label();

            {
                Button btn = new Button("Edit");
                btn.setOnAction((e) -> {
                    // The entry is looked up by the cell's current row index in the table's items,
                    // so it follows whichever row the cell shows now.
                    UIEventEntry entry = getTableView().getItems().get(getIndex());
                    penaltyWindowManager.open(eventState, entry, (v) -> {
                        // The window may report null; the label then keeps its old text.
                        if (v != null) {
                            label.setText(UIPenalty.humanReadableFormat(v));
                        }
                    });
                });

                hbox.getChildren().addAll(label, btn);

                // A null flag counts as off. The cone buttons are added once, when the cell is
                // made, so a later change of event does not add or remove them.
                Boolean enableCones = eventState.event.getType().getScoringEnableCones();
                if (enableCones != null && enableCones) {
                    Button minus = new Button("-C");
                    Button plus = new Button("+C");
                    hbox.getChildren().addAll(minus, plus);

                    minus.addEventFilter(KeyEvent.KEY_PRESSED, ignoreEnterPressed);
                    minus.setOnAction((e) -> {
                        PenaltyManager penaltyManager = getPenaltyManager();
                        penaltyManager.removeCone();
                        penaltyManager.apply();
                        label.setText(UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties()));
                    });

                    plus.addEventFilter(KeyEvent.KEY_PRESSED, ignoreEnterPressed);
                    plus.setOnAction((e) -> {
                        PenaltyManager penaltyManager = getPenaltyManager();
                        penaltyManager.addCone();
                        penaltyManager.apply();
                        label.setText(UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties()));
                    });
                }

                hbox.setAlignment(Pos.CENTER_RIGHT);
                setAlignment(Pos.CENTER_LEFT);
            }

            // A new manager is built on each click from the entry's penalties as they are at that
            // moment.
            private PenaltyManager getPenaltyManager() {
                UIEventEntry entry = getTableView().getItems().get(getIndex());
                return new PenaltyManager(eventState, true, entry.getId(), null, entry.getPenalties(eventState, true));
            }

            @Override
            protected void updateItem(List<UIPenalty> penalties, boolean empty) {
                super.updateItem(penalties, empty);
                // Null penalties show as empty text; empty rows show no label or buttons at all.
                label.setText(penalties == null ? "" : UIPenalty.humanReadableFormat(penalties));
                setGraphic(empty ? null : hbox);
            }
        });

        this.setCellValueFactory((features) -> new SimpleObjectProperty<>(features.getValue().getPenalties(eventState, true)));

        // Rows sort by summed penalty time: penalties of 2000 ms, no duration and 1000 ms total
        // 3000 ms.
        this.setComparator((penalties1, penalties2) -> Integer.compare(totalMS(penalties1), totalMS(penalties2)));
    }

    public void update(EventState _eventState) {
        this.eventState = _eventState;
    }

    /**
     * Penalties with no duration add nothing; an empty list gives 0.
     */
    private static int totalMS(List<UIPenalty> penalties) {
        int ms = 0;
        for (UIPenalty penalty : penalties) {
            if (penalty.getDurationMS() != null) {
                ms += penalty.getDurationMS();
            }
        }
        return ms;
    }
}
