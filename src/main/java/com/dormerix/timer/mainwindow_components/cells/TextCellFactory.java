package com.dormerix.timer.mainwindow_components.cells;

import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

// A text cell; onCommit gets the row and the new text when the text was changed.
public class TextCellFactory<S> extends TextFieldTableCell<S, String> {

    private final BiConsumer<S, String> onCommit;

    public TextCellFactory(BiConsumer<S, String> onCommit) {
        super(new DefaultStringConverter());
        this.onCommit = onCommit;
    }

    @Override
    public void commitEdit(String text) {
        S row = getTableRow().getItem();
        boolean changed = !Objects.equals(text, getItem());
        super.commitEdit(text);
        if (changed) {
            onCommit.accept(row, text);
        }
    }
}
