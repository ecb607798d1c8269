/*
 * Shows a window where the user types a car number, driver or vehicle text, sees the matching
 * entries in a list, and picks one with Enter or the Select button. Each keystroke in the search
 * field rebuilds the list: exact vehicle-number matches come first, then every other entry whose
 * search matcher accepts the query, with no entry listed twice, and the first result preselected.
 * Up and Down shortcuts move focus and selection between the field and the list. After the stage
 * closes, the callback receives the chosen entry, or null on Cancel or Escape.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.HashSet;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class EntryPromptDialog {
    private final EventState eventState;
    private final Stage stage;
    private final ListView<UIEventEntryReadable> entriesListView = new ListView<>();
    /**
     * Backing list of the ListView, so an index from its selection model is also an index into
     * this list.
     */
    private final ObservableList<UIEventEntryReadable> searchingEntries = FXCollections.observableArrayList();

    public EntryPromptDialog(EventState eventState, Callback<UIEventEntry> onAddCallback) {
        this.eventState = eventState;
        this.entriesListView.setItems(searchingEntries);
        this.stage = new Stage();

        final HBox buttonBox = new HBox(10);
        final VBox entriesBox = new VBox(20);
        entriesBox.setPadding(new Insets(0, 0, 10, 0));
        final BorderPane pane = new BorderPane();
        pane.setCenter(entriesBox);
        pane.setBottom(buttonBox);
        pane.setPadding(new Insets(10));
        final Scene scene = new Scene(pane, 400, 350);

        ShortcutManager sm = new ShortcutManager(scene);
        // Lets Enter, Escape, Up and Down fire while the caret is in the search field, which is
        // where the user mostly is.
        sm.setAllowHandleInTextInputs(true);

        TextField searchField = new TextField();
        searchField.setPromptText("Enter car #, driver, or vehicle...");

        KeyCodeCombination selectKCC = new KeyCodeCombination(KeyCode.ENTER);
        KeyCodeCombination cancelKCC = new KeyCodeCombination(KeyCode.ESCAPE);

        searchField.setOnKeyTyped(event -> {
            // Records entries already shown, so an entry found by vehicle number is not added
            // again by the text match below.
            Set<UIEventEntry> added = new HashSet<>();

            searchingEntries.clear();
            // Removes every "#" so that " #12 " becomes "12" and parses as vehicle number 12.
            String query = searchField.getText().replaceAll("#", "").trim();
            // An empty query leaves the list cleared, so the placeholder label shows again.
            if (query.isEmpty()) {
                return;
            }
            Integer vehicleNumber = null;
            // A non-numeric query leaves vehicleNumber null, and only the text matching below
            // runs.
            try {
                vehicleNumber = Integer.parseInt(query);
            } catch (NumberFormatException ignored) {
            }

            if (vehicleNumber != null) {
                for (UIEventEntry e : UIEventEntry.getAllByVehicleNumber(eventState, vehicleNumber)) {
                    searchingEntries.add(new UIEventEntryReadable(e));
                    added.add(e);
                }
            }

            for (UIEventEntry entry : eventState.entries) {
                if (entry.matchesSearchQuery(eventState, query)) {
                    // HashSet.add returns false for an entry already present, which skips
                    // duplicates and keeps the number matches ahead of them.
                    if (added.add(entry)) {
                        searchingEntries.add(new UIEventEntryReadable(entry));
                    }
                }
            }
            if (!searchingEntries.isEmpty()) {
                // Preselecting the first result lets Enter pick it without touching the list.
                entriesListView.getSelectionModel().select(searchingEntries.get(0));
            }
        });
        Label placeholder = new Label();
        placeholder.setText(START_TYPING_MESSAGE);
        entriesListView.setPlaceholder(placeholder);
        entriesBox.getChildren().addAll(searchField, entriesListView);
        Button okButton = sm.createButton(selectKCC, "Select", () -> {
            MultipleSelectionModel<UIEventEntryReadable> selectionModel = entriesListView.getSelectionModel();
            if (selectionModel == null) {
                return;
            }
            int selectedIndex = selectionModel.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            UIEventEntryReadable selectedEntry = searchingEntries.get(selectedIndex);
            if (selectedEntry == null) {
                return;
            }
            // The stage is closed before the callback runs, so the callback sees the dialog
            // already gone.
            StageCloseManager.close(stage);
            onAddCallback.call(selectedEntry.entry);
        });
        Button cancel = sm.createButton(cancelKCC, "Cancel", () -> {
            StageCloseManager.close(stage);
            // Null tells the callback that no entry was chosen.
            onAddCallback.call(null);
        });

        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () -> {
            int idx = entriesListView.getSelectionModel().getSelectedIndex();
            // Up on the first row hands focus back to the search field.
            if (idx == 0) {
                searchField.requestFocus();
                return;
            }
            // When the list has focus, its own arrow-key handling moves the selection, so the
            // shortcut does nothing to avoid a second move.
            if (entriesListView.isFocused()) {
                return;
            }
            if (searchingEntries.size() > 1) {
                if (idx > 0) {
                    entriesListView.getSelectionModel().select(idx - 1);
                    entriesListView.requestFocus();
                }
            }
        }));

        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () -> {
            if (entriesListView.isFocused()) {
                return;
            }
            int idx = entriesListView.getSelectionModel().getSelectedIndex();
            if (searchingEntries.isEmpty() || idx > searchingEntries.size() - 1) {
                return;
            }
            // Coming from the field, Down only moves focus onto the already selected row (normally
            // the first); otherwise it advances one row.
            if (searchField.isFocused()) {
                // Keep the current selection when coming from the search field
            } else {
                idx++;
            }
            // Clamps to the last row, e.g. with 3 results and idx 2, idx becomes 3 and min(3, 2)
            // keeps row 2 selected.
            entriesListView.getSelectionModel().select(Math.min(idx, searchingEntries.size() - 1));
            entriesListView.requestFocus();
        }));

        buttonBox.getChildren().addAll(okButton, cancel);

        this.stage.setTitle("Select Entry");
        this.stage.setScene(scene);
        this.stage.show();
    }

    private static final String START_TYPING_MESSAGE = "Start searching to show entries...";

    /**
     * Wrapper whose toString supplies the text the ListView's default cells display for each
     * entry.
     */
    private class UIEventEntryReadable {
        UIEventEntry entry;

        public UIEventEntryReadable(UIEventEntry entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            return entry.toReadable(eventState, true);
        }
    }
}
