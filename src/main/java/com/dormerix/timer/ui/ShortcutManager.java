/*
 * Installs one key-pressed event filter on the scene that runs the action of every registered
 * shortcut whose combination matches. createButton registers a shortcut and returns a button whose
 * click runs the same action. createStatusBar renders the shortcuts as a single gray label. That
 * label is a snapshot: shortcuts added after it is built do not appear in it. setEnabled and
 * setAllowHandleInTextInputs change what the filter does at any time.
 */
package com.dormerix.timer.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Keyboard shortcuts of one scene. The key events are not consumed, so the focused control still gets them.
 */
public class ShortcutManager {

    private final List<Shortcut> shortcuts = new ArrayList<>();
    private boolean enabled = true;
    private boolean allowHandleInTextInputs = false;

    public ShortcutManager(Scene scene) {
        // A filter runs before the focused control's own handlers.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A disabled manager ignores every key, including combinations with modifiers.
            if (!enabled) return;
            // Keep plain keys (e.g. P, D) for text fields and cell editors
            if (!allowHandleInTextInputs && scene.getFocusOwner() instanceof TextInputControl) return;

            // When several shortcuts match the same key press, all of them run, in registration
            // order.
            for (Shortcut shortcut : shortcuts) {
                if (shortcut.combination.match(event)) {
                    shortcut.action.run();
                }
            }
        });
    }

    public void add(Shortcut shortcut) {
        shortcuts.add(shortcut);
    }

    public Button createButton(KeyCombination combination, String text, Runnable action) {
        return createButton(combination, text, action, true);
    }

    /**
     * With showInStatusBar false, the shortcut still works but createStatusBar leaves it out.
     */
    public Button createButton(KeyCombination combination, String text, Runnable action, boolean showInStatusBar) {
        add(new Shortcut(combination, text, action, showInStatusBar));
        // The label shows the combination name in brackets before the text, e.g. "[<combination
        // name>] Save".
        Button button = new Button(String.format("[%s] %s", combination.getName(), text));
        button.setOnAction(e -> action.run());
        return button;
    }

    public Node createStatusBar() {
        return createStatusBar(null);
    }

    /**
     * Each visible shortcut becomes "<combination name> <description>". The optional tip comes
     * last, and the parts are joined with four spaces.
     */
    public Node createStatusBar(String tip) {
        List<String> parts = new ArrayList<>();
        for (Shortcut shortcut : shortcuts) {
            if (shortcut.showInStatusBar) {
                parts.add(shortcut.combination.getName() + " " + shortcut.description);
            }
        }
        if (tip != null) {
            parts.add(tip);
        }
        Label label = new Label(String.join("    ", parts));
        label.setWrapText(true);
        label.setStyle("-fx-font-size: 11px; -fx-text-fill: gray;");
        return label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAllowHandleInTextInputs(boolean allowHandleInTextInputs) {
        this.allowHandleInTextInputs = allowHandleInTextInputs;
    }

    /**
     * Its fields are package-private, so only this class reads them.
     */
    public static class Shortcut {
        final KeyCombination combination;
        final String description;
        final Runnable action;
        final boolean showInStatusBar;

        public Shortcut(KeyCombination combination, String description, Runnable action) {
            this(combination, description, action, true);
        }

        public Shortcut(KeyCombination combination, String description, Runnable action, boolean showInStatusBar) {
            this.combination = combination;
            this.description = description;
            this.action = action;
            this.showInStatusBar = showInStatusBar;
        }
    }
}
