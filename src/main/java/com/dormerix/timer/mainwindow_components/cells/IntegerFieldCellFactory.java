/*
 * A text-field table cell for Integer values that reports real changes to a callback. The
 * converter maps null to blank and back, and commitEdit compares the new value with the current
 * item so onCommit runs only when the value differs.
 */
package com.dormerix.timer.mainwindow_components.cells;

import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

// A number cell; blank means null, anything else that is not a number cancels the edit.
public class IntegerFieldCellFactory<S> extends TextFieldTableCell<S, Integer> {

    private final BiConsumer<S, Integer> onCommit;

    public IntegerFieldCellFactory(BiConsumer<S, Integer> onCommit) {
        this.onCommit = onCommit;
        setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public Integer fromString(String text) {
                if (text.isBlank()) return null;
                try {
                    return Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    cancelEdit(); // the commit that follows is ignored
                    return getItem();
                }
            }
        });
    }

    @Override
    public void commitEdit(Integer value) {
        // The row and the old item are read before super.commitEdit, which updates the cell's item
        // to the new value; read afterwards, the comparison would never see a change.
        S row = getTableRow().getItem();
        boolean changed = !Objects.equals(value, getItem());
        super.commitEdit(value);
        if (changed) {
            onCommit.accept(row, value);
        }
    }
}
