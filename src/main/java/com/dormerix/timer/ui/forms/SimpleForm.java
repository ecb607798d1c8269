/*
 * Lays out a grid with 10 px gaps. Column 0 holds the label, column 1 the control, which grows
 * horizontally, and column 2 the optional hint in small gray text.
 */
package com.dormerix.timer.ui.forms;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

// One row per field: label, control, hint.
public class SimpleForm extends GridPane {

    public SimpleForm(List<FormField> fields) {
        setHgap(10);
        setVgap(10);

        int row = 0;
        for (FormField field : fields) {
            addRow(row++, new Label(field.label), field.control);
            GridPane.setHgrow(field.control, Priority.ALWAYS);
            if (field.hint != null) {
                Label hint = new Label(field.hint);
                hint.setStyle("-fx-font-size: 11px; -fx-text-fill: gray;");
                // addRow has already incremented row through row++, so row - 1 is the current
                // field's row.
                add(hint, 2, row - 1);
            }
        }
    }
}
