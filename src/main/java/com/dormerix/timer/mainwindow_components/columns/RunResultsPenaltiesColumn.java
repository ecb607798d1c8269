/*
 * Table column that shows each run's penalties as text beside an Edit button. When the event type
 * enables cone scoring, it also shows -C and +C buttons. Cell values are read fresh from the run
 * result using the current event state, which update replaces. Edit opens the penalty window and
 * then commits or cancels depending on what its callback receives. Each cone button builds a
 * PenaltyManager for the row, changes the cone count, applies it and redraws the cell. Sorting
 * orders rows by total penalty duration in milliseconds.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.animation.PauseTransition;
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
import javafx.util.Duration;

public class RunResultsPenaltiesColumn extends TableColumn<UIRunResult, List<UIPenalty>> {
    private EventState eventState;

    public RunResultsPenaltiesColumn(EventState _eventState, PenaltyWindowManager penaltyWindowManager) {
        super("Penalties");
        this.eventState = _eventState;

        // Consumes Space and Enter presses before the cone buttons handle them, so those keys
        // don't change the cone count.
        EventHandler<KeyEvent> ignoreEnterPressed = (event) -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                event.consume();
            }
        };

        setCellFactory(column -> new TableCell<UIRunResult, List<UIPenalty>>() {
            private final HBox hbox = new HBox(5);
            private final Label label = new Label();
            // Width recorded after a change and reapplied on each redraw or cancel, so the cell
            // keeps that size.
            private Double lastPrefWidth = null;

            {
                Button btn = new Button("Edit");
                btn.setOnAction((e) -> {
                    // The row is looked up by the cell's index at click time, because a cell is
                    // reused for different rows.
                    UIRunResult runResult = getTableView().getItems().get(getIndex());
                    penaltyWindowManager.open(eventState, runResult, (penalties) -> {
                        // A null callback value cancels the edit; any list becomes the cell's
                        // committed value.
                        if (penalties != null) {
                            commitEdit(penalties);
                            lastPrefWidth = getPrefWidth();
                        } else {
                            cancelEdit();
                        }
                    });
                });

                hbox.getChildren().addAll(label, btn);

                // The flag is a Boolean wrapper that may be null, and null is treated as disabled.
                Boolean enableCones = eventState.event.getType().getScoringEnableCones();
                if (enableCones != null && enableCones) {
                    // Both cone buttons share one 10 ms pause. Each click replaces its onFinished
                    // handler and restarts it, so two clicks within 10 ms run only the last
                    // click's handler, once.
                    PauseTransition pause = new PauseTransition(Duration.millis(10));

                    Button minus = new Button("-C");
                    Button plus = new Button("+C");
                    hbox.getChildren().addAll(minus, plus);

                    minus.addEventFilter(KeyEvent.KEY_PRESSED, ignoreEnterPressed);
                    minus.setOnAction((e) -> {
                        pause.setOnFinished(ee -> {
                            PenaltyManager penaltyManager = getPenaltyManager();

                            penaltyManager.removeCone();
                            penaltyManager.apply();
                            List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
                            // Redraws this cell directly with the new list rather than going
                            // through commitEdit.
                            updateItem(penalties, false);
                            lastPrefWidth = getPrefWidth();
                        });
                        pause.playFromStart();
                    });

                    plus.addEventFilter(KeyEvent.KEY_PRESSED, ignoreEnterPressed);
                    plus.setOnAction((e) -> {
                        pause.setOnFinished(ee -> {
                            PenaltyManager penaltyManager = getPenaltyManager();

                            penaltyManager.addCone();
                            penaltyManager.apply();
                            List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
                            updateItem(penalties, false);
                            lastPrefWidth = getPrefWidth();
                        });
                        pause.playFromStart();
                    });
                }

                hbox.setAlignment(Pos.CENTER_RIGHT);
                this.setGraphic(hbox);
            }

            // Seeds a new manager with the row's current penalties, so each cone click starts from
            // the run result's stored state.
            private PenaltyManager getPenaltyManager() {
                UIRunResult runResult = getTableView().getItems().get(getIndex());
                return new PenaltyManager(eventState, false,
                        runResult.getEntryId(),
                        runResult,
                        runResult.getPenalties(eventState));
            }

            private String getDisplay(List<UIPenalty> penalties) {
                // A null list shows as empty text.
                if (penalties == null)
                    return "";

                return UIPenalty.humanReadableFormat(penalties);
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                label.setText(getDisplay(this.getItem()));
                this.setGraphic(hbox);
                if (lastPrefWidth != null)
                    setPrefWidth(lastPrefWidth);
                setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            public void updateItem(List<UIPenalty> penalties, boolean empty) {
                super.updateItem(penalties, empty);
                label.setText(getDisplay(penalties));
                // Empty rows show no label or buttons.
                this.setGraphic(empty ? null : hbox);
                if (lastPrefWidth != null)
                    setPrefWidth(lastPrefWidth);
                setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            public void commitEdit(List<UIPenalty> penalties) {
                super.commitEdit(penalties);
                label.setText(getDisplay(penalties));
                this.setGraphic(hbox);
                setAlignment(Pos.CENTER_LEFT);
            }
        });

        this.setCellValueFactory((features) -> {
            UIRunResult runResult = features.getValue();
            // A missing row gives a null cell value.
            if (runResult == null)
                return null;

            return new SimpleObjectProperty<>(
                    runResult.getPenalties(eventState));
        });

        // Null lists and null durations count as 0. For example, penalties of 2000 ms and a null
        // duration total 2000, which compares equal to a single 2000 ms penalty.
        this.setComparator((penalties1, penalties2) -> {
            int penalty1MS = 0;

            if (penalties1 != null) {
                for (UIPenalty penalty : penalties1) {
                    if (penalty.getDurationMS() != null) {
                        penalty1MS += penalty.getDurationMS();
                    }
                }
            }

            int penalty2MS = 0;
            if (penalties2 != null) {
                for (UIPenalty penalty : penalties2) {
                    if (penalty.getDurationMS() != null) {
                        penalty2MS += penalty.getDurationMS();
                    }
                }
            }

            return Integer.compare(penalty1MS, penalty2MS);
        });
    }

    /**
     * Later cell values, comparisons and penalty edits use this state.
     */
    public void update(EventState _eventState) {
        this.eventState = _eventState;
    }
}
