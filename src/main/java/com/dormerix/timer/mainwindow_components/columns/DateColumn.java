/*
 * A String column that holds server date strings but shows them in local display form through
 * Dates. When a cell is edited, the converter parses the typed text with the display formatter
 * into a server string. If the text cannot be parsed, the converter gives null, and the cell
 * cancels the edit and shows an example of a valid value.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * A column of server dates (see Dates), shown and edited in local time.
 * setModelValue gets the new server string; subclasses save and re-render.
 */
public abstract class DateColumn<T> extends TableColumn<T, String> {

    public DateColumn(String title) {
        super(title);

        StringConverter<String> converter = new StringConverter<>() {
            @Override
            public String toString(String server) {
                return server == null ? "" : Dates.format(Dates.serverToLocal(server));
            }

            @Override
            public String fromString(String text) {
                try {
                    return Dates.formatForServer(LocalDateTime.parse(text.trim(), Dates.displayFormatter));
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
        };

        setCellValueFactory(features -> new SimpleStringProperty(getModelValue(features.getValue())));
        setCellFactory(column -> new TextFieldTableCell<>(converter) {
            @Override
            public void commitEdit(String server) {
                if (server == null) {
                    cancelEdit();
                    ErrorDialog.showAndWait("Invalid Date", "Invalid Date Entered", "Example valid value: " + Dates.format(LocalDateTime.now()));
                    return;
                }
                super.commitEdit(server);
            }
        });
        // Replaces the column's default commit handler. Cell values are fresh properties rather
        // than the model, so a new value reaches the row only through setModelValue.
        setOnEditCommit(event -> setModelValue(event.getRowValue(), event.getNewValue()));
        // nullsFirst puts rows without a date before all dated rows; dated rows are ordered by
        // Dates.serverToMS, not by their strings.
        setComparator(Comparator.nullsFirst(Comparator.comparingLong(Dates::serverToMS)));
    }

    public abstract String getModelValue(T row);

    public abstract void setModelValue(T row, String serverValue);
}
