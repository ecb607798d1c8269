/*
 * Shows one event's run results in an editable table and gives the toolbar, shortcuts and stat bar
 * used to add times, queue cars for auto timing and delete results. Cell edits change the
 * UIRunResult in place and then report it through AppEvent, usually followed by reRenderResult so
 * the row redraws. The table's rows live in the items list, which is also handed to TimesFilter,
 * and any change to that list recomputes the time count and the cars-on-course count. The
 * eventState field is shared by every lambda and can be swapped by update(), which passes the new
 * state to the filter, the entry converter and the penalties column before refreshing. The
 * constructor registers the table with the TimingManager as its last step, once every field is
 * set.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.cells.IntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.UIEventEntryStringConverter;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.RunResultsPenaltiesColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.ShortcutManager.Shortcut;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.ui.TimesFilter;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.AutoTimingConfigWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

public class TimesTable extends BaseTable {
    /**
     * Public so callers outside this class can reach the view directly; its rows are the items
     * list below.
     */
    public final TableView<UIRunResult> tableView = new TableView<>();
    /**
     * Backing list for the table; the listener added in the constructor keeps the stat bar counts
     * in step with every add, remove or replace.
     */
    private final ObservableList<UIRunResult> items = FXCollections.observableArrayList();
    private final TimesFilter timesFilter;
    private final UIEventEntryStringConverter entryConverter;
    private final RunResultsPenaltiesColumn penaltiesCol;
    private final ShortcutManager shortcutManager;
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    private final Label bottomMessageLabel;
    /**
     * 12-hour clock with an AM/PM marker, used only to timestamp messages in setMessage.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
    private final VBox bottomToolbar;
    private final ImageTextButton undoLastStartButton;
    private final ImageTextButton undoLastFinishButton;
    private final ImageTextButton triggerStartButton;
    private final ImageTextButton triggerFinishButton;

    /**
     * Choices offered by the Entry column's combo box; populateEntries refills it in place, so new
     * entries appear without rebuilding the column.
     */
    private final ObservableList<UIEventEntry> entriesList = FXCollections.observableArrayList();
    private final TimingManager timingManager;
    private final HBox timingButtons;
    /**
     * Not final because update() replaces it; the cell and action lambdas read this field when
     * they run, so they always use the latest state.
     */
    private EventState eventState;
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();

    public TimesTable(TimingManager timingManager, Scene scene, EventState _eventState) {
        this.timingManager = timingManager;
        this.eventState = _eventState;
        // Built first because it receives the table and its items list.
        this.timesFilter = new TimesFilter(eventState, tableView, items);

        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));
        tableView.setItems(items);
        tableView.setEditable(true);

        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        bottomMessageLabel = new Label();
        // The message label is red so status messages written by setMessage stand out in the
        // bottom row.
        bottomMessageLabel.setStyle("-fx-text-fill: red");

        // Whenever the timing config is published on the bus, the timing buttons are rebuilt to
        // match it.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::renderTimingButtons);

        updateCarCountOnCourse();
        // Runs on any change to items, including the replace done by reRenderResult, so both stat
        // bar counts stay current.
        items.addListener((ListChangeListener<UIRunResult>) change -> {
            updateCarCountOnCourse();
            updateTimeCount();
        });

        // Fills the combo box choices from the state's entries, sorted by number, before the Entry
        // column is built.
        populateEntries(eventState);

        // Entry #
        TableColumn<UIRunResult, UIEventEntry> entryCol = new TableColumn<>("Entry");
        populateEntries(eventState);
        // Keeps its own reference to the state, which is why update() must pass a new state to it.
        entryConverter = new UIEventEntryStringConverter(eventState);
        entryCol.setCellFactory(ComboBoxTableCell.forTableColumn(entryConverter, entriesList));
        // This ObservableValueBase never fires a change event, so a cell only shows a new value
        // when it is asked again, for example after reRenderResult replaces the row.
        entryCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public UIEventEntry getValue() {
                var row = features.getValue();
                if (row == null) return null;
                return row.getEntry(eventState);
            }
        });
        // The chosen entry is matched by ID against eventState.entries, so the row is linked to
        // the state's own entry object and not the combo box copy.
        entryCol.setOnEditCommit(e -> {
            var modelRow = e.getRowValue();
            var selected = e.getNewValue();
            ID entryId = null;
            UIEventEntry objectEntry = null;
            if (selected != null) {
                for (var entry : eventState.entries) {
                    if (entry.getId().equals(selected.getId())) {
                        entryId = entry.getId();
                        objectEntry = entry;
                        break;
                    }
                }
            }
            // A cleared selection or an ID not found in the state leaves the row unchanged and
            // reports nothing.
            if (entryId != null) {
                modelRow.setEntryId(entryId);

                // also update run number
                if (modelRow.getRunNumber() == null) {
                    var runCount = objectEntry.getRunCount(eventState);
                    modelRow.setRunNumber(runCount);
                }
                AppEvent.editRunResult(eventState, modelRow);

                // if there are any penalties attached to this run result, we need to change the entry id on those
                // as well.
                for (var penalty : eventState.penalties) {
                    if (!Objects.equals(penalty.getRunResultId(), modelRow.getId())) continue;
                    penalty.setEntryId(entryId);
                    AppEvent.editPenalty(eventState, penalty);
                }

                reRenderResult(modelRow);
            }

        });
        // Sorts by vehicle number and not by the text shown in the cell.
        entryCol.setComparator(Comparator.comparingInt(UIEventEntry::getVehicleNumber));
        tableView.getColumns().add(entryCol);

        // Vehicle (lookup)
        TableColumn<UIRunResult, String> vehicleCol = new TableColumn<>("Vehicle");
        // Read-only and derived from the row's entry; it shows "N/A" when the row or its entry is
        // missing.
        vehicleCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        vehicleCol.setEditable(false);
        vehicleCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                var row = features.getValue();
                if (row == null) return "N/A";
                var entry = row.getEntry(eventState);
                if (entry == null) return "N/A";
                return entry.getDisplayVehicle(eventState);
            }
        });
        tableView.getColumns().add(vehicleCol);

        // Run #
        TableColumn<UIRunResult, Integer> countCol = new TableColumn<>(eventState.event.getType().getRunResultFormat().replace("[number]", ""));
        // Saves the new run number straight away; no re-render is done because only this cell
        // changed.
        countCol.setCellFactory(tableColumn -> new IntegerFieldCellFactory<>((runResult, runNumber) -> {
            runResult.setRunNumber(runNumber);
            AppEvent.editRunResult(eventState, runResult);
        }));
        countCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                var row = features.getValue();
                if (row == null) return null;
                return row.getRunNumber();
            }
        });
        tableView.getColumns().add(countCol);

        // Raw Time
        TableColumn<UIRunResult, String> rawTimeCol = new TableColumn<>("Raw Time");
        rawTimeCol.setCellFactory(column -> new TextCellFactory<>((runResult, text) -> {
            // make sure we don't write over the placeholder texts
            if (Objects.equals(text, "PENDING FROM TIMER")) return;
            if (Objects.equals(text, "STARTED")) return;

            // The typed text is parsed into milliseconds and stored as the row's duration.
            var time = new ParsedTime(text);
            time.parse();
            runResult.setDuration(time.getTimeMS());
            // Clearing isAutoTiming also drops the row from the cars-on-course count and hides its
            // queue move buttons.
            runResult.isAutoTiming = false; // once it's been edited, it's not an auto timing result anymore, we can
            // treat it like a normal one.

            if (runResult.getWhen() == null)
                runResult.setWhen(Dates.formatForServer(LocalDateTime.now())); // if a value is not set, set it to
            // the current time by default.

            AppEvent.editRunResult(eventState, runResult);
            reRenderResult(runResult);
            // Recomputed because this row may no longer be an auto-timing run still waiting for a
            // time.
            updateCarCountOnCourse();
        }));
        rawTimeCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                var row = features.getValue();
                if (row == null) return null;
                // A stored duration is always shown; an auto-timing row without one shows STARTED
                // once the timer has started it, otherwise PENDING FROM TIMER.
                if (row.getDurationMs() != null) {
                    return features.getValue().humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
                } else if (row.isAutoTiming) {
                    if (row.isAutoStarted) {
                        return "STARTED";
                    } else {
                        return "PENDING FROM TIMER";
                    }
                } else {
                    return features.getValue().humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
                }
            }
        });
        // Sorts by parsing the displayed text back into milliseconds; a null value, or a parse
        // that gives no time, counts as 0, so such rows sort before any positive time.
        rawTimeCol.setComparator((t1, t2) -> {
            var t1Time = (t1 != null) ? new ParsedTime(t1).parse().getTimeMS() : null;
            var t2Time = (t2 != null) ? new ParsedTime(t2).parse().getTimeMS() : null;
            return Integer.compare((t1Time != null) ? t1Time : 0, (t2Time != null) ? t2Time : 0);
        });
        tableView.getColumns().add(rawTimeCol);

        // Penalties
        penaltiesCol = new RunResultsPenaltiesColumn(eventState, penaltyWindowManager);
        tableView.getColumns().add(penaltiesCol);

        // Notes
        TableColumn<UIRunResult, String> noteCol = new TableColumn<>("Note");
        // The note is saved as typed, with no re-render.
        noteCol.setCellFactory(tableColumn -> new TextCellFactory<>((runResult, text) -> {
            runResult.setNote(text);
            AppEvent.editRunResult(eventState, runResult);
        }));
        noteCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // A null note shows as an empty cell.
                var notes = features.getValue().getNote();
                if (notes == null) return "";
                return notes;
            }
        });
        tableView.getColumns().add(noteCol);

        // When
        var whenCol = new DateColumn<UIRunResult>("When") {
            @Override
            public String getModelValue(UIRunResult runResult) {
                if (runResult == null) return null;
                return runResult.getWhen();
            }

            @Override
            public void setModelValue(UIRunResult runResult, String value) {
                // The value is stored, the row redrawn and then the edit reported.
                runResult.setWhen(value);
                reRenderResult(runResult);
                AppEvent.editRunResult(eventState, runResult);
            }
        };
        tableView.getColumns().add(whenCol);

        // Queued
        TableColumn<UIRunResult, Integer> queuedCol = new TableColumn<>("Queued");
        // Shows the queue position only for auto-timing rows that have one; other rows stay blank.
        queuedCol.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                var row = features.getValue();
                if (row == null) return null;
                if (!row.isAutoTiming) return null;
                if (row.queueOrder == null) return null;
                return row.queueOrder;
            }
        });
        tableView.getColumns().add(queuedCol);

        // Actions
        TableColumn<UIRunResult, Void> actionsCol = new TableColumn<>("Actions");
        // Every cell has its own menu and items, so each row's visibility flags are set on its
        // own.
        actionsCol.setCellFactory(tableColumn -> new TableCell<>() {
            private final MenuButton menuButton = new MenuButton("Options");

            // Clears the pending flag, reports the edit, then redraws the row so the row factory
            // drops the pending border.
            private final MenuItem saveBtn = createMenuItem("Save", _ -> {
                var item = tableView.getItems().get(getIndex());
                item.isPendingCommit = false;
                AppEvent.editRunResult(eventState, item);
                reRenderResult(item);
            }, false);

            // Swaps queue positions with the queued auto-timing result whose order is the nearest
            // one below. For current 5 and others 2, 4 and 7, the diffs are 3, 1 and -2, so 4 is
            // chosen and the two results end up at 4 and 5. It scans eventState.runResults, so
            // rows hidden by the filter count too.
            private final MenuItem moveUpBtn = createMenuItem("Move Up in Queue", _ -> {
                UIRunResult currentItem = getTableRow().getItem();
                if (currentItem == null) return;

                UIRunResult closest = null;
                int closestDiff = Integer.MAX_VALUE;

                for (UIRunResult runResult : eventState.runResults) {
                    if (!runResult.isAutoTiming || runResult.queueOrder == null) continue;
                    int diff = currentItem.queueOrder - runResult.queueOrder;

                    if (diff > 0 && diff < closestDiff) {
                        closest = runResult;
                        closestDiff = diff;
                    }
                }

                if (closest != null) {
                    // swap queue order with the closest item
                    int originalQueueOrder = currentItem.queueOrder;
                    currentItem.queueOrder = closest.queueOrder;
                    closest.queueOrder = originalQueueOrder;

                    // Both changed results are saved with eventState.save rather than edited one
                    // by one, and the timing manager is then told to refresh.
                    eventState.save();
                    timingManager.refresh();
                }
            }, false);

            // Mirror of Move Up: picks the queued auto-timing result with the nearest higher order
            // and swaps with it; at the bottom of the queue nothing changes.
            private final MenuItem moveDownBtn = createMenuItem("Move Down in Queue", _ -> {
                UIRunResult currentItem = getTableRow().getItem();
                if (currentItem == null) return;

                UIRunResult closest = null;
                int closestDiff = Integer.MAX_VALUE;

                for (UIRunResult runResult : eventState.runResults) {
                    if (!runResult.isAutoTiming || runResult.queueOrder == null) continue;
                    int diff = runResult.queueOrder - currentItem.queueOrder;

                    if (diff > 0 && diff < closestDiff) {
                        closest = runResult;
                        closestDiff = diff;
                    }
                }

                if (closest != null) {
                    // swap queue order with the closest item
                    int originalQueueOrder = currentItem.queueOrder;
                    currentItem.queueOrder = closest.queueOrder;
                    closest.queueOrder = originalQueueOrder;

                    eventState.save();
                    timingManager.refresh();
                }
            }, false);

            private final HBox actionPane;

            {
                menuButton.getItems().addAll(
                        saveBtn,
                        createMenuItem("Delete", _ -> {
                            // A row with a result asks for confirmation first; a null row is
                            // simply removed by its index.
                            var index = getIndex();
                            var item = tableView.getItems().get(index);
                            if (item != null) {
                                confirmAndDeleteRunResult(item);
                            } else {
                                // if the item is null for some reason, just remove it
                                tableView.getItems().remove(index);
                            }
                        }, true),
                        moveUpBtn,
                        moveDownBtn
                );

                menuButton.getStyleClass().add("split-button");

                actionPane = new HBox(5, menuButton);
                actionPane.setAlignment(Pos.CENTER);
            }

            // The last argument sets only the starting visibility; updateItem may change it later.
            private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action, boolean showOnNullRow) {
                MenuItem menuItem = new MenuItem(text);
                menuItem.setOnAction(action);
                menuItem.setVisible(showOnNullRow);
                return menuItem;
            }

            // Cells are reused across rows, so each call sets Save from the row's pending flag and
            // the move items from its auto-timing flag.
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                if (!empty) {
                    if (getIndex() > -1) {
                        UIRunResult runResult = tableView.getItems().get(getIndex());
                        if (runResult != null) {
                            saveBtn.setVisible(runResult.isPendingCommit);
                            moveUpBtn.setVisible(runResult.isAutoTiming);
                            moveDownBtn.setVisible(runResult.isAutoTiming);
                        }
                    }
                }

                // Empty rows get no menu.
                setGraphic(empty ? null : actionPane);
            }
        });
        tableView.getColumns().add(actionsCol);

        // Styling
        tableView.setRowFactory(uiRunResultTableView -> new TableRow<>() {
            @Override
            protected void updateItem(UIRunResult item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    if (item.isPendingCommit) {
                        setStyle("-fx-border-color: tomato;");
                    } else {
                        setStyle("");
                    }
                } else {
                    setStyle("");
                }
            }
        });

        // Filter and stats bar
        var filterPane = new HBox(timesFilter, statBar);
        filterPane.setAlignment(Pos.CENTER_LEFT);
        filterPane.setPadding(new Insets(0, 0, 5, 0));
        statBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statBar, Priority.ALWAYS);
        getChildren().addAll(filterPane, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS); // TableView grows vertically

        // Ctrl+T adds a time, Ctrl+Q queues a car, Ctrl+S and Ctrl+F trigger a manual start and
        // finish.
        KeyCombination addCombination = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
        KeyCombination queueCombination = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
        KeyCombination startCombination = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
        KeyCombination finishCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

        // Each button shows the display name of its key combination as its shortcut hint.
        var addButton = new ImageTextButton(ImageAssets.get("add"), "Add Time", addCombination.getName(), false);
        var queueButton = new ImageTextButton(ImageAssets.get("add"), "Queue Next Car", queueCombination.getName(), false);
        triggerStartButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Start", startCombination.getName(), false);
        triggerFinishButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Finish", finishCombination.getName(), false);
        // The ignore buttons have no keyboard shortcut.
        undoLastStartButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Start", false);
        undoLastFinishButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Finish", false);
        addButton.setOnAction(e -> addTime());
        queueButton.setOnAction(e -> queueCar());
        triggerStartButton.setOnAction(e -> timingManager.requestManualStart());
        triggerFinishButton.setOnAction(e -> timingManager.requestManualFinish());
        undoLastStartButton.setOnAction(e -> timingManager.requestIgnorePrevStart());
        undoLastFinishButton.setOnAction(e -> timingManager.requestIgnorePrevFinish());

        // Bound to the scene; setShortcutsEnabled turns every shortcut here on or off at once.
        shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new Shortcut(addCombination, "Add Time", this::addTime));
        shortcutManager.add(new Shortcut(queueCombination, "Queue Car", this::queueCar));
        shortcutManager.add(new Shortcut(startCombination, "Trigger Start", timingManager::requestManualStart, false));
        shortcutManager.add(new Shortcut(finishCombination, "Trigger Finish", timingManager::requestManualFinish, false));
        // A plain P with no modifier opens penalties for the selected row; the row is redrawn only
        // when the window returns penalties and not null.
        shortcutManager.add(new Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            UIRunResult selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                penaltyWindowManager.open(eventState, selected, penalties -> {
                    if (penalties != null) reRenderResult(selected);
                });
            }
        }));
        // A plain D deletes the selected row, after the same confirmation as the menu's Delete.
        shortcutManager.add(new Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> {
            UIRunResult selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                confirmAndDeleteRunResult(selected);
            }
        }));

        // Created before the first renderTimingButtons call below, which fills it.
        timingButtons = new HBox(10);

        var toolbar = new HBox(10, addButton, queueButton, timingButtons);
        // Shows the buttons for the config the timing manager already holds at construction.
        renderTimingButtons(timingManager.getTimingConfig());
        // The bottom row holds the shortcut status bar next to the message label.
        var bottomRow = new HBox(10, shortcutManager.createStatusBar(), bottomMessageLabel);
        bottomToolbar = new VBox(10, toolbar, bottomRow);
        bottomRow.setAlignment(Pos.CENTER);

        // Done last so the timing manager only sees a fully built table.
        timingManager.addTable(this);
    }

    /**
     * Clears first so repeated calls never duplicate buttons. A null config leaves the area empty;
     * a config with start and finish events gets all four buttons, any other config only Ignore
     * Finish.
     */
    private void renderTimingButtons(AutoTimingConfig timingConfig) {
        timingButtons.getChildren().clear();
        if (timingConfig == null) return;
        if (timingConfig.supportsStartFinishEvents()) {
            timingButtons.getChildren().addAll(
                    undoLastStartButton,
                    undoLastFinishButton,
                    triggerStartButton,
                    triggerFinishButton
            );
        } else {
            timingButtons.getChildren().addAll(
                    undoLastFinishButton
            );
        }
    }

    /**
     * A null or empty message clears the label and tooltip; otherwise the text is prefixed with
     * the current time, such as "03:15:09 PM: message", and the tooltip holds the bare message.
     */
    public void setMessage(String message) {
        if (message == null || message.isEmpty()) {
            bottomMessageLabel.setText("");
            bottomMessageLabel.setTooltip(null);
        } else {
            bottomMessageLabel.setText(String.format("%s: %s", LocalDateTime.now().format(timeFormatter), message));
            bottomMessageLabel.setTooltip(new Tooltip(message));
        }
    }

    /**
     * Asks for an entry, then opens the add window for it; a null entry or a null run result means
     * the dialog was cancelled and nothing is added.
     */
    private void addTime() {
        new EntryPromptDialog(eventState, entry -> {
            if (entry == null) return;
            new AddTimeWindow(eventState, entry, runResult -> {
                if (runResult != null) {
                    items.add(runResult);
                    tableView.scrollTo(runResult);
                }
            });
        });
    }

    public void scrollToAndSelect(UIRunResult runResult) {
        tableView.scrollTo(runResult);
        tableView.getSelectionModel().select(runResult);
    }

    public void scrollTo(UIRunResult runResult) {
        tableView.scrollTo(runResult);
    }

    /**
     * Scrolls to the last index; on an empty table that index is -1.
     */
    public void scrollBottom() {
        tableView.scrollTo(tableView.getItems().size() - 1);
    }

    /**
     * Without a global auto-timing config it only offers to open the config window and returns
     * without queuing, whatever the answer.
     */
    private void queueCar() {
        if (GlobalState.getInstance().autoTimingConfig == null) {
            var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Timing Not Setup");
            alert.setHeaderText("Timing Not Setup");
            alert.setContentText("Timing device not setup. Setup now?");

            if (alert.showAndWait().get() == ButtonType.OK) {
                new AutoTimingConfigWindow().show();
            }

            return;
        }

        new EntryPromptDialog(eventState, entry -> {
            if (entry == null) return;

            // An entry counts as already queued when it has an auto-timing result with no duration
            // yet; a second queue needs the user to confirm with OK.
            boolean doubleQueued = false;
            for (UIRunResult runResult : eventState.runResults) {
                // we consider only those that are auto timing and have no duration (are still awaiting a response
                // from auto timing)
                if (runResult.isAutoTiming && runResult.getDurationMs() == null) {
                    // check if there's a match
                    if (Objects.equals(runResult.getEntryId(), entry.getId())) {
                        doubleQueued = true;
                        break;
                    }
                }
            }

            if (doubleQueued) {
                var alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Car Already Queued");
                alert.setHeaderText("Car Already Queued");
                alert.setContentText(String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", entry.toReadable(eventState)));

                if (alert.showAndWait().get() != ButtonType.OK) {
                    return; // no action to take
                }
            }

            // Gets a local ID and stays pending until saved from the Actions menu.
            var result = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
            result.isPendingCommit = true; // not saved by default
            result.isAutoTiming = true;

            // The new queue order is one past the highest order on any result, finished ones
            // included. With orders 3, 7 and null it gets 8; with none it gets 1.
            int queueOrder = 0;
            for (UIRunResult runResult : eventState.runResults) {
                if (runResult.queueOrder != null && runResult.queueOrder > queueOrder) {
                    queueOrder = runResult.queueOrder;
                }
            }
            // Numbered as the entry's next run.
            result.setRunNumber(entry.getRunCount(eventState) + 1);
            result.queueOrder = queueOrder + 1;
            result.setWhen(Dates.formatForServer(LocalDateTime.now())); // default to current time

            // The new result is reported before it is added to items, and the items listener then
            // updates the counts again.
            AppEvent.newRunResult(eventState, result);

            updateCarCountOnCourse();
            items.add(result);

            // A daemon Timer waits 100 ms, then hands the scroll to the FX thread with
            // Platform.runLater; as a daemon thread it does not keep the JVM alive.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(timingManager::scrollToBottom);
                }
            }, 100);
        });
    }

    /**
     * The field is replaced first so the refresh below and every lambda read the new state, then
     * each helper holding its own copy is updated.
     */
    public void update(EventState state) {
        this.eventState = state;
        timesFilter.update(state);
        entryConverter.update(state);
        penaltiesCol.update(state);
        refresh();
    }

    /**
     * Re-filters the rows, then refills the entry choices from the current state.
     */
    public void refresh() {
        timesFilter.filterItems();

        populateEntries(eventState);
    }

    private void populateEntries(EventState eventState) {
        entriesList.setAll(eventState.getEntriesSortedByNumber());
    }

    /**
     * Only an explicit OK deletes; closing the dialog or cancelling does nothing. The result is
     * removed from the state and the table before the delete is reported, then both counts are
     * updated.
     */
    private void confirmAndDeleteRunResult(UIRunResult runResult) {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Delete");
        alert.setHeaderText("Delete Time: " + runResult.toReadable(eventState) + "?");
        alert.setContentText(String.format("Are you sure you want to delete \"%s\"?", runResult.toReadable(eventState)));

        var result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            eventState.runResults.remove(runResult);
            tableView.getItems().remove(runResult);
            AppEvent.deleteRunResult(eventState, runResult);
            updateCarCountOnCourse();
            updateTimeCount();
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        return bottomToolbar;
    }

    /**
     * Blue text for connected hardware, red for disconnected.
     */
    public void setAutoTimingStatus(boolean connected) {
        String textColor;
        if (connected) textColor = "blue";
        else textColor = "red";

        statBar.set(StatBarItem.LIVE_TIMING_STATUS, String.format("Timing Hardware: %s", (connected) ? "Connected" : "Disconnected"), textColor);
    }

    /**
     * Turns red while any car is on course, grey when none are.
     */
    public void updateCarCountOnCourse() {
        int count = getCarCountOnCourse();
        String textColor;

        if (count > 0) textColor = "red";
        else textColor = "#333333";

        statBar.set(StatBarItem.LIVE_TIMING_CAR_COUNT, String.format("Cars on Course: %d", count), textColor);
    }

    /**
     * Counts the rows in items, which is what the table is currently showing.
     */
    private void updateTimeCount() {
        statBar.set(StatBarItem.COUNT, String.format("Times: %s", items.size()));
    }

    /**
     * Counts every auto-timing result across the whole state that has no duration yet, including
     * rows the filter hides.
     */
    private int getCarCountOnCourse() {
        int result = 0;

        for (UIRunResult r : eventState.runResults) {
            if (r.isAutoTiming && r.getDurationMs() == null) result++;
        }

        return result;
    }

    /**
     * Replacing the row with itself fires a replace change, so the table reads its cells and row
     * style again. The result must be in the list: if it is missing, indexOf returns -1 and set
     * throws IndexOutOfBoundsException.
     */
    public void reRenderResult(UIRunResult result) {
        var table = tableView.getItems();
        int index = table.indexOf(result);
        table.set(index, result);
    }

    /**
     * Each constant names one slot of the stat bar, so calling set with the same key again
     * overwrites that slot's text.
     */
    private enum StatBarItem {
        COUNT,
        LIVE_TIMING_STATUS,
        LIVE_TIMING_CAR_COUNT,
    }
}
