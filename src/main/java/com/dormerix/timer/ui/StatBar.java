/*
 * Shows a row of labels with one label per key, ordered by the TreeMap's natural key order, so K
 * must be comparable. set creates a label the first time a key appears, then updates its text and
 * optional color.
 */
package com.dormerix.timer.ui;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

// A row of labels, one per key, in key order.
public class StatBar<K> extends HBox {

    private final Map<K, Label> labels = new TreeMap<>();

    public StatBar() {
        super(20);
    }

    public void set(K key, String text) {
        set(key, text, null);
    }

    public void set(K key, String text, String color) {
        Label label = labels.get(key);
        if (label == null) {
            label = new Label();
            labels.put(key, label);
            // Children are rebuilt only when a key is new, so the new label lands at its sorted
            // position.
            getChildren().setAll(labels.values());
        }
        label.setText(text);
        // A null color clears the inline style, so an earlier color does not linger.
        label.setStyle(color == null ? "" : "-fx-text-fill: " + color + ";");
    }
}
