/*
 * Builds the entries panel: a stat bar showing the entry count, an editable table of event
 * entries, and a separate toolbar with Add and Find buttons plus keyboard shortcuts. Each column
 * reads a value from a UIEventEntry. When the user edits a cell, the column changes that entry and
 * then calls AppEvent.editEventEntry with whatever EventState the eventState field holds at that
 * moment. update() swaps in a new EventState, reloads the rows while keeping the user's sort
 * order, and passes the new state on to the vehicle and penalties columns. Rows with
 * isPendingCommit set get a tomato border and a Save button until they are saved.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.mainwindow_components.columns.VehicleColumn;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.windows.AddEntryWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/**
 * Consists of
 * - A status bar at the top, indicating things like # entries
 * - A table showing all entries and columns for all of this event type's questions
 * - A button bar at the bottom for things like adding new entries
 */
public class EntriesTable extends BaseTable
{
    /**
     * Public so outside code can reach selection and scrolling; its items list is the items field
     * below.
     */
    public final TableView<UIEventEntry> tableView = new TableView<>();

    /**
     * Backing list for the table: update() replaces its contents with setAll and addEntry()
     * appends to it.
     */
    private final ObservableList<UIEventEntry> items = FXCollections.observableArrayList();
    private final TableColumn<UIEventEntry, String> coDriverNameCol;
    private final VehicleColumn vehicleColumn;
    private final EventEntryPenaltiesColumn penaltiesColumn;
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    /**
     * Not final because update() replaces it; the cell lambdas below read this field when they
     * run, so edits always go to the latest state.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    private final ShortcutManager shortcutManager;

    /**
     * One instance, handed to the penalties column so that column works through a single manager.
     */
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();

    public EntriesTable(final Scene scene, final EventState _eventState)
    {
        this.eventState = _eventState;

        this.setAlignment(Pos.TOP_CENTER);
        this.setPadding(new Insets(5));

        tableView.setItems(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        final TableColumn<UIEventEntry, String> numberColumn = new TableColumn<>("#");
        final TableColumn<UIEventEntry, String> driverColumn = new TableColumn<>("Driver");
        final TableColumn<UIEventEntry, String> classColumn = new TableColumn<>("Class");

        // The cell factory passes the raw text and its parsed number; a null number means the text
        // did not parse, so the entry is left unchanged and no edit event fires.
        numberColumn.setCellFactory(col -> new TextIntegerFieldCellFactory<UIEventEntry, String>((entry, raw, number) -> {
            if (number == null) return;
            entry.setVehicleNumber(raw, number);
            AppEvent.editEventEntry(eventState, entry);
        }));
        // This ObservableValueBase computes its value on request and never fires a change, so a
        // cell shows new data only after its row is re-rendered, for example by reRenderEntry or
        // items.setAll.
        numberColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getVehicleNumberDisplay();
            }
        });
        // Sorts by the parsed integer rather than the string, so "9" comes before "10" (string
        // order would put "10" first); a null display value sorts as 0.
        numberColumn.setComparator(Comparator.comparingInt(s -> {
            if (s == null) return 0;
            return TextIntegerFieldCellFactory.parse(s);
        }));
        tableView.getColumns().add(numberColumn);

        driverColumn.setCellFactory(col -> new TextCellFactory<>((entry, val) -> {
            entry.setDriverName(val);
            AppEvent.editEventEntry(eventState, entry);
        }));
        driverColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getDriverName(EntriesTable.this.eventState);
            }
        });
        tableView.getColumns().add(driverColumn);

        coDriverNameCol = new TableColumn<>("Co Driver");
        // Uses the stock text-field cell, so the write to the entry happens in the edit-commit
        // handler below rather than in a callback.
        coDriverNameCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        coDriverNameCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getCoDriverName(eventState);
            }
        });
        coDriverNameCol.setOnEditCommit(event -> {
            final UIEventEntry entry = event.getRowValue();
            entry.setCoDriverName(event.getNewValue());
            AppEvent.editEventEntry(eventState, entry);
        });
        tableView.getColumns().add(coDriverNameCol);

        // The class options are built from the event held at construction time, and update() does
        // not rebuild them.
        final CompClassOptionsProvider compClassOptionsProvider = new CompClassOptionsProvider(eventState.event);
        classColumn.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), compClassOptionsProvider.compClassesList));
        classColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                final UICompClass compClass = cellData.getValue().getCompClass(eventState);
                // Entries without a class show "N/A", which is not an option the provider maps
                // back to an id.
                if (compClass == null) return "N/A";
                return compClass.toString();
            }
        });
        classColumn.setOnEditCommit(event -> {
            final UIEventEntry entry = event.getRowValue();
            // Text with no matching class id, such as "N/A", gives null and the commit is dropped,
            // leaving the entry unchanged.
            final Long id = compClassOptionsProvider.getIdFromText(event.getNewValue());
            if (id == null) return;
            entry.setCompClassId(id);
            AppEvent.editEventEntry(eventState, entry);
        });
        tableView.getColumns().add(classColumn);

        vehicleColumn = new VehicleColumn(eventState);
        tableView.getColumns().add(vehicleColumn);

        final TableColumn<UIEventEntry, String> paymentOption = new TableColumn<>("Payment Option");
        final PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        paymentOption.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), paymentOptionsProvider.paymentOptions));
        paymentOption.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // Looks the entry's payment option id up in the provider's text map and shows
                // "N/A" when the id has no label.
                return Objects.requireNonNullElse(paymentOptionsProvider.paymentOptionText.get(cellData.getValue().getPaymentOptionId()), "N/A");
            }
        });
        paymentOption.setOnEditCommit(event -> {
            final UIEventEntry entry = event.getRowValue();
            final Long id = paymentOptionsProvider.getIdFromText(event.getNewValue());
            if (id == null) return;
            entry.setPaymentOptionId(id);
            AppEvent.editEventEntry(eventState, entry);
        });
        tableView.getColumns().add(paymentOption);

        final TableColumn<UIEventEntry, Boolean> paidColumn = new TableColumn<>("Paid");
        // Custom cell that shows only a centred CheckBox; a click writes straight to the entry
        // instead of going through the table's edit-commit path.
        paidColumn.setCellFactory(new Callback<TableColumn<UIEventEntry, Boolean>, TableCell<UIEventEntry, Boolean>>() {
            @Override
            public TableCell<UIEventEntry, Boolean> call(TableColumn<UIEventEntry, Boolean> param) {
                return new TableCell<>() {
                    private final CheckBox checkBox = new CheckBox();

                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setAlignment(Pos.CENTER);

                        checkBox.setOnAction(e -> {
                            final int index = getIndex();
                            // A reused cell can hold an index of -1 or one past the end of the
                            // list; the guard stops a click on such a cell from reaching get().
                            if (index < 0 || index >= getTableView().getItems().size()) {
                                return;
                            }

                            final UIEventEntry item = getTableView().getItems().get(index);
                            item.setIsPaid(checkBox.isSelected());
                            AppEvent.editEventEntry(eventState, item);
                        });
                    }

                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows and null values show no checkbox, so blank rows below the
                        // data stay blank.
                        if (empty || item == null) {
                            setGraphic(null);
                        } else {
                            checkBox.setSelected(item);
                            setGraphic(checkBox);
                        }
                    }
                };
            }
        });
        // A fresh property holding isPaid at the time the cell was filled; it does not track later
        // changes to the entry.
        paidColumn.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().isPaid()));
        tableView.getColumns().add(paidColumn);

        final TableColumn<UIEventEntry, String> noteColumn = new TableColumn<>("Note");
        noteColumn.setCellFactory(col -> new TextCellFactory<>((entry, val) -> {
            entry.setNote(val);
            AppEvent.editEventEntry(eventState, entry);
        }));
        noteColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // A null note displays as an empty string, so the text cell never receives null.
                String note = cellData.getValue().getNote();
                if (note == null) {
                    return "";
                }
                return note;
            }
        });
        tableView.getColumns().add(noteColumn);

        // DateColumn subclass that maps the column to the entry's registeredAt string; the getter
        // tolerates a null row.
        DateColumn<UIEventEntry> dateColumn = new DateColumn<>("Date") {
            @Override
            public String getModelValue(UIEventEntry entry) {
                if(entry == null) {
                    return null;
                }
                return entry.getRegisteredAt();
            }

            @Override
            public void setModelValue(UIEventEntry entry, String value) {
                entry.setRegisteredAt(value);
                // The row is re-rendered before the edit event fires, so the new date shows even
                // though the cell values never signal changes.
                reRenderEntry(entry);
                AppEvent.editEventEntry(eventState, entry);
            }
        };

        tableView.getColumns().add(dateColumn);

        // Adds one text column per default question of the event type; the set of columns is fixed
        // at construction and update() does not change it.
        for (final QuestionSchema question : eventState.event.getType().getDefaultQuestions())
        {
            final TableColumn<UIEventEntry, String> column = new TableColumn<>(question.getQuestion());
            column.setCellFactory(col -> new TextCellFactory<>((entry, val) -> {
                // Upserts the answer: creates the attribute list if it is null, then looks for an
                // attribute with this question's id. Example: an answer to question 7 with no
                // existing attribute creates a new one with id 7 and appends it; a second edit
                // finds that attribute and only changes its value.
                if (entry.getAttributes() == null)
                {
                    entry.setAttributes(new ArrayList<EntryAttributeSchema>(1));
                }

                // isNew remembers whether the attribute came from the list, so an existing
                // attribute is not appended a second time.
                boolean isNew = true;
                EntryAttributeSchema attr = null;
                for (final EntryAttributeSchema existing : entry.getAttributes())
                {
                    if (question.getId().equals(existing.getQuestionId()))
                    {
                        isNew = false;
                        attr = existing;
                        break;
                    }
                }

                if (attr == null)
                {
                    attr = new EntryAttributeSchema();
                    attr.setQuestionId(question.getId());
                }

                attr.setValue(val);

                if (isNew)
                {
                    entry.getAttributes().add(attr);
                }

                AppEvent.editEventEntry(eventState, entry);
            }));
            column.setCellValueFactory(cellData -> new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    // Returns the value of the first attribute whose question id matches, or ""
                    // when the list is null or has no match.
                    if (cellData.getValue().getAttributes() != null)
                    {
                        for (final EntryAttributeSchema attr : cellData.getValue().getAttributes())
                        {
                            if (question.getId().equals(attr.getQuestionId()))
                            {
                                return attr.getValue();
                            }
                        }
                    }

                    return "";
                }
            });

            tableView.getColumns().add(column);
        }

        // Penalties column
        penaltiesColumn = new EventEntryPenaltiesColumn(eventState, penaltyWindowManager);
        // Shares the penalty window manager and the initial state; update() later passes each new
        // state to this column.
        tableView.getColumns().add(penaltiesColumn);

        // Per-row save and delete buttons
        final TableColumn<UIEventEntry, Void> actionsColumn = new TableColumn<>("Actions");
        // The action cell always shows Delete and adds Save only while the row's entry is pending
        // commit.
        actionsColumn.setCellFactory(col -> new TableCell<>() {
            private final Button save = new Button("Save");
            private final Button deleteBtn = new Button("Delete");
            final HBox actionPane;

            {
                save.setOnAction(event -> {
                    // Save clears the pending flag and sends the edit. It then sets the same entry
                    // back at its own index, which fires a replace change so that the row border
                    // and this cell redraw without the Save button.
                    final UIEventEntry entry = tableView.getItems().get(getIndex());
                    entry.isPendingCommit = false;
                    AppEvent.editEventEntry(eventState, entry);
                    final ObservableList<UIEventEntry> data = tableView.getItems();
                    data.set(data.indexOf(entry), entry);
                });

                deleteBtn.setOnAction(event -> {
                    final UIEventEntry entry = tableView.getItems().get(getIndex());

                    final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("Confirm Delete");
                    // The header falls back to a placeholder when the entry has no display number.
                    confirm.setHeaderText("Delete Entry: #"+(entry.getVehicleNumberDisplay()!=null?entry.getVehicleNumberDisplay():"(no number assigned)?"));
                    confirm.setContentText(String.format("Are you sure you want to delete \"%s\"?", entry.toReadable(eventState)));

                    final Optional<ButtonType> result = confirm.showAndWait();
                    // Only an explicit OK deletes. The entry is removed from the state's list and
                    // from the table's own list, which is a separate list filled by setAll, and
                    // only then is the delete event fired.
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        eventState.entries.remove(entry);
                        getTableView().getItems().remove(entry);
                        AppEvent.deleteEventEntry(eventState, entry);
                    }
                });

                // Starts with Delete only; updateItem adds or removes Save for each row.
                actionPane = new HBox(5, deleteBtn);
                actionPane.setAlignment(Pos.CENTER);

                sizeColumn();
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                // The index check keeps get() from being called while the cell has no row
                // assigned.
                if (!empty && this.getIndex() > -1) {
                    final UIEventEntry entry = tableView.getItems().get(getIndex());
                    final ObservableList<Node> children = actionPane.getChildren();

                    if (entry.isPendingCommit) {
                        // The contains check matters because JavaFX rejects adding the same node
                        // to a children list twice.
                        if (!children.contains(save)) {
                            children.add(save);
                        }
                    }
                    else {
                        children.remove(save);
                    }
                }

                // Empty cells show nothing, so rows with no data have no buttons.
                setGraphic(empty ? null : actionPane);

                sizeColumn();
            }

            // Sets the pane's minimum width to the sum of its buttons' preferred widths so the
            // column does not squeeze them; the cast holds because only the two buttons are ever
            // added.
            private void sizeColumn() {
                final ObservableList<Node> children = actionPane.getChildren();
                int size = 0;
                for (Node child : children) {
                    size += (int) ((Button) child).getPrefWidth();
                }

                actionPane.setMinWidth(size);
            }
        });
        tableView.getColumns().add(actionsColumn);

        // Rows are reused across items, so the style is reset whenever the entry is missing or not
        // pending; otherwise a stale border would stay on a recycled row.
        tableView.setRowFactory(view -> new TableRow<>() {
            @Override
            protected void updateItem(UIEventEntry item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setStyle("");
                    return;
                }

                if (item.isPendingCommit) {
                    setStyle("-fx-border-color: tomato;");
                }
                else {
                    setStyle("");
                }
            }
        });

        // The stat bar sits above the table, and the table takes all the extra vertical space.
        getChildren().addAll(statBar, tableView);

        setVgrow(tableView, Priority.ALWAYS);

        // Ctrl+E adds an entry and Ctrl+F finds one; each shortcut's name is printed on its button
        // as a hint.
        final KeyCombination addShortcut = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
        final ImageTextButton addButton = new ImageTextButton(ImageAssets.get("add"), "Add Entry", addShortcut.getName(), false);
        addButton.setOnAction(e -> addEntry());

        final KeyCombination findShortcut = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
        final ImageTextButton findButton = new ImageTextButton(ImageAssets.get("magnifying-glass"), "Find", findShortcut.getName(), false);
        findButton.setOnAction(e -> findEntry());

        // The shortcuts are bound to the whole scene; setShortcutsEnabled turns them on and off
        // together.
        this.shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(addShortcut, "Add Entry", this::addEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(findShortcut, "Find", this::findEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            // The P shortcut opens penalties for the selected row and does nothing when no row is
            // selected.
            final UIEventEntry entry = tableView.getSelectionModel().getSelectedItem();

            if (entry == null) {
                return;
            }

            // The manager is seeded with the entry's id and its current penalties; changes are
            // applied only when the window closes with ok, and the row is then re-rendered to show
            // them.
            final PenaltyManager penaltyManager = new PenaltyManager(eventState, true, entry.getId(), null, entry.getPenalties(eventState, true));
            new PenaltiesWindow(penaltyManager, ok -> {
                if (!ok) return;

                // apply updates
                penaltyManager.apply();

                reRenderEntry(entry);
            });
        }));

        final Pane buttons = new HBox(10, addButton, findButton);

        // This toolbar is not added to this pane; the host gets it through getToolbar() and places
        // it.
        bottomToolbar = new VBox(10, buttons, shortcutManager.createStatusBar());
    }

    /**
     * Replaces the entry with itself so the table redraws that row. The entry must be in the
     * table's items, because indexOf returns -1 for a missing one and set(-1, …) throws.
     */
    private void reRenderEntry(UIEventEntry entry) {
        final ObservableList<UIEventEntry> items = tableView.getItems();
        items.set(items.indexOf(entry), entry);
    }

    private void addEntry()
    {
        new AddEntryWindow(this.eventState, result -> {
            // A null result means the add window was cancelled, so nothing is added.
            if (result == null) return;

            // A new entry stays pending, with a red border and a Save button, unless its class,
            // vehicle and payment option are all set.
            if (result.newEntry.getCompClassId() != null && result.newEntry.getVehicleId() != null && result.newEntry.getPaymentOptionId() != null) {
                result.newEntry.isPendingCommit = false;
            }

            // The vehicle is registered before the entry is added and announced; afterwards the
            // view scrolls to the last row of the list.
            AppEvent.addVehicle(eventState, result.newVehicle);
            items.add(result.newEntry);
            AppEvent.newEventEntry(eventState, result.newEntry);
            this.tableView.scrollTo(tableView.getItems().size() - 1);
        });
    }

    private void findEntry() {
        // A null result from the dialog means nothing was chosen; otherwise the entry is selected
        // and scrolled into view.
        new EntryPromptDialog(eventState, entry -> {
            if (entry != null) {
                this.tableView.getSelectionModel().select(entry);
                this.tableView.scrollTo(entry);
            }
        });
    }

    public void update(final EventState eventState)
    {
        this.eventState = eventState;

        // A null entries list is treated as empty, so the count shows "Entries: 0".
        final List<UIEventEntry> entries = Objects.requireNonNullElse(eventState.entries, new ArrayList<>(0));
        statBar.set(StatBarItem.COUNT, String.format("Entries: %s", entries.size()));
        // The sort order is copied first, then restored and re-applied after setAll, so the
        // incoming entries, which arrive in state order, end up in the order the user chose.
        final List<TableColumn<UIEventEntry, ?>> sortOrder = new ArrayList<>(tableView.getSortOrder());

        items.setAll(entries);
        tableView.getSortOrder().setAll(sortOrder);
        tableView.sort();

        vehicleColumn.update(eventState);
        penaltiesColumn.update(eventState);

        // The co-driver column is shown only when the event type allows co-drivers; the check is
        // skipped when there is no event.
        if (eventState.event != null)
        {
            final boolean includeCoDriver = eventState.event.getType().getAllowsCoDriver();
            coDriverNameCol.setVisible(includeCoDriver);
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
     * Keys for the stat bar's slots; COUNT holds the entry total set in update().
     */
    private enum StatBarItem {
        COUNT,
        ;
    }
}
