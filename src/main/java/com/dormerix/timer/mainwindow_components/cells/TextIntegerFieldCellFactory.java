package com.dormerix.timer.mainwindow_components.cells;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * A text cell holding a number that may carry text, e.g. "12A": onCommit gets the row, the text and its number
 * (null if the text has no number, and then the edit is cancelled) when the text was changed.
 */
public class TextIntegerFieldCellFactory<S, T> extends TextFieldTableCell<S, T> {

    public interface OnCommit<S> {
        void commit(S row, String raw, Integer number);
    }

    /**
     * Java's \d matches only 0-9, so "12A" yields 12 and letters are never part of the number.
     */
    private static final Pattern digits = Pattern.compile("\\d+");

    private final OnCommit<S> onCommit;

    @SuppressWarnings("unchecked")
    public TextIntegerFieldCellFactory(OnCommit<S> onCommit) {
        this.onCommit = onCommit;
        setConverter(new StringConverter<>() {
            @Override
            public String toString(T value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public T fromString(String text) {
                // The cast assumes T is String; commitEdit casts the value back to String.
                return (T) prepareRawValue(text);
            }
        });
    }

    @Override
    public void commitEdit(T value) {
        S row = getTableRow().getItem();
        // Taken before committing or cancelling, while getItem still holds the old text.
        boolean changed = !Objects.equals(value, getItem());
        String raw = (String) value;
        Integer number = getValue(raw);
        // Text without digits is not stored, but onCommit still hears of the change, with a null
        // number.
        if (number == null) {
            cancelEdit();
        } else {
            super.commitEdit(value);
        }
        if (changed) {
            onCommit.commit(row, raw, number);
        }
    }

    /**
     * Drops every '#' and the surrounding whitespace: " #12A " becomes "12A".
     */
    public static String prepareRawValue(String text) {
        return text.replace("#", "").trim();
    }

    // The first run of digits, or null if there is none or it is too long for an int
    public static Integer getValue(String raw) {
        Matcher m = digits.matcher(raw);
        try {
            // Leading zeros are accepted: "007" gives 7.
            return m.find() ? Integer.valueOf(m.group()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Like getValue on cleaned text, but 0 when there is no number: "#5" gives 5 and "A" gives 0.
     */
    public static int parse(String text) {
        Integer value = getValue(prepareRawValue(text));
        return value == null ? 0 : value;
    }
}
