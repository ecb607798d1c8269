/*
 * Edits a PenaltyManager in place: each button calls one of its methods and then rerenders. When
 * the window opens, the manager's three pending lists and its isApplied flag are copied. A close
 * listener registered through StageCloseManager restores that copy unless OK was pressed, and then
 * reports the confirmed flag to onClose. render rebuilds the counts and the list from
 * getFinalPenalties after every change. The window shows itself on construction.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Edits the penalties of a penalty manager. Nothing is applied here: the callback gets true when the changes are
 * confirmed (the caller applies them), or false on cancel, after which the manager is as it was before.
 */
public class PenaltiesWindow {

    private final Stage stage;
    private final PenaltyManager penaltyManager;
    private final ListView<PenaltyItem> penaltiesList = new ListView<>();
    private final Label countsLabel = new Label();
    /**
     * Only the OK action sets this; every other way of closing leaves it false.
     */
    private boolean confirmed = false;

    public PenaltiesWindow(PenaltyManager penaltyManager, Callback<Boolean> onClose) {
        this.penaltyManager = penaltyManager;
        stage = new Stage();

        // The caller may reuse the manager, so a cancel puts back these pending changes.
        List<UIPenalty> newPenalties = new ArrayList<>(penaltyManager.newPenalties);
        // These are new lists holding the same penalty objects. The restore therefore brings back
        // which penalties each list held and the isApplied flag, not any change made inside a
        // penalty object.
        List<UIPenalty> removedPenalties = new ArrayList<>(penaltyManager.removedPenalties);
        List<UIPenalty> updatedPenalties = new ArrayList<>(penaltyManager.updatedPenalties);
        boolean isApplied = penaltyManager.isApplied;

        BorderPane rootPane = new BorderPane();
        rootPane.setPadding(new Insets(10));
        Scene scene = new Scene(rootPane, 450, 350);
        ShortcutManager sm = new ShortcutManager(scene);

        // Each button runs the manager method and then rerenders, through createButton.
        HBox penaltyButtons = new HBox(10,
                createButton("+ Cone", penaltyManager::addCone),
                createButton("- Cone", penaltyManager::removeCone),
                createButton("+ Gate", penaltyManager::addGate),
                createButton("- Gate", penaltyManager::removeGate),
                createButton("+ DNF", penaltyManager::addDNF),
                createButton("- DNF", penaltyManager::removeDNF));
        Button removeButton = createButton("Remove Selected", () -> {
            PenaltyItem selected = penaltiesList.getSelectionModel().getSelectedItem();
            // With nothing selected, the button changes nothing but still rerenders.
            if (selected != null) {
                penaltyManager.removePenalty(selected.penalty);
            }
        });

        // Enter is bound to OK. This manager does not handle keys in text inputs, and the window
        // has none.
        Button okButton = sm.createButton(new KeyCodeCombination(KeyCode.ENTER), "OK", () -> {
            confirmed = true;
            StageCloseManager.close(stage);
        });
        // Escape cancels through the same close path, and false keeps it out of any status bar.
        Button cancelButton = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);

        HBox bottomButtons = new HBox(10, okButton, cancelButton);
        bottomButtons.setAlignment(Pos.CENTER);
        rootPane.setTop(new VBox(10, penaltyButtons, countsLabel));
        rootPane.setCenter(new VBox(10, penaltiesList, removeButton));
        // Vertical margins separate the list from the penalty buttons above it and the OK/Cancel
        // row below it.
        BorderPane.setMargin(rootPane.getCenter(), new Insets(10, 0, 10, 0));
        rootPane.setBottom(bottomButtons);

        // Closing the window any way other than OK cancels.
        StageCloseManager.addCloseListener(stage, s -> {
            if (!confirmed) {
                // Clearing and refilling keeps the manager's own list objects, so anything else
                // holding those lists sees the restored contents.
                penaltyManager.newPenalties.clear();
                penaltyManager.newPenalties.addAll(newPenalties);
                penaltyManager.removedPenalties.clear();
                penaltyManager.removedPenalties.addAll(removedPenalties);
                penaltyManager.updatedPenalties.clear();
                penaltyManager.updatedPenalties.addAll(updatedPenalties);
                penaltyManager.isApplied = isApplied;
            }
            // Runs on every close: true only after OK, false after a cancel or any other close,
            // which is also when the lists were restored.
            onClose.call(confirmed);
        });

        // Renders once before showing, so the counts and list reflect the manager's current state
        // from the start.
        render();

        stage.setTitle("Penalties");
        stage.setScene(scene);
        stage.show();
    }

    private Button createButton(String text, Runnable action) {
        Button button = new Button(text);
        button.setOnAction(e -> {
            action.run();
            render();
        });
        return button;
    }

    private void render() {
        List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
        // Example: two cones and one gate give "Cones: 2   Gates: 1   DNF: 0   Total: ", followed
        // by whatever UIPenalty.humanReadableFormat returns for the list.
        countsLabel.setText(String.format("Cones: %s   Gates: %s   DNF: %s   Total: %s",
                UIPenalty.filterType(penalties, "cone").size(),
                UIPenalty.filterType(penalties, "gate").size(),
                UIPenalty.filterType(penalties, "dnf").size(),
                UIPenalty.humanReadableFormat(penalties)));

        // The list is rebuilt from scratch, so the current selection is lost after every change.
        penaltiesList.getItems().clear();
        for (UIPenalty penalty : penalties) {
            penaltiesList.getItems().add(new PenaltyItem(penalty));
        }
    }

    /**
     * Wraps a penalty so the ListView shows its toString. The text is the type, then the readable
     * duration, then " - note" only when the note is non-null and non-empty.
     */
    private record PenaltyItem(UIPenalty penalty) {
        @Override
        public String toString() {
            String note = penalty.getNote();
            return String.format("%s %s%s", penalty.getType(), penalty.readableDuration(), note != null && !note.isEmpty() ? " - " + note : "");
        }
    }
}
