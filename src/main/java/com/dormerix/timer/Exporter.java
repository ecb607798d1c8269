/*
 * Lets the user pick a CSV file and writes the given tables into it. doExport shows a save dialog
 * and passes an open UTF-8 writer to writeCSV. For each table, writeCSV writes a heading from the
 * visible columns and then one line per item, using toText to turn each cell value into text and
 * writeLine to quote and join the fields with CRLF endings. Write failures are logged and shown in
 * an error dialog rather than thrown to the caller.
 */
package com.dormerix.timer;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timing_core.lib.Cell;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Saves tables as CSV: the visible columns, one line per row, a blank line between tables.
 */
public class Exporter {

    public static void doExport(Stage owner, String title, String fileName, EventState eventState, List<? extends TableView<?>> tables) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // Event names hold dates such as 6/1/2026 and arrows.
        fileChooser.setInitialFileName(fileName.replaceAll("[\\\\/:*?\"<>|\u2192]", "-"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        File file = fileChooser.showSaveDialog(owner);
        if (file == null) return;

        // try-with-resources closes the writer even when writeCSV throws, so the file is closed
        // before the error dialog opens.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writeCSV(writer, eventState, tables);
        } catch (IOException e) {
            Logger.log("Exporter", "Export failed.", e);
            ErrorDialog.showAndWait("Export Failed", "Export Failed", "Could not write " + file + ":\n" + e.getMessage());
        }
    }

    public static void writeCSV(Writer writer, EventState eventState, List<? extends TableView<?>> tables) throws IOException {
        boolean first = true;
        for (TableView<?> table : tables) {
            // The separator goes before every table but the first, giving one blank line between
            // tables and none at the end.
            if (!first) writer.write("\r\n");
            first = false;

            // Columns without values, such as the row buttons, are left out.
            List<TableColumn<?, ?>> columns = new ArrayList<>();
            for (TableColumn<?, ?> column : table.getVisibleLeafColumns()) {
                if (column.getCellValueFactory() != null) columns.add(column);
            }

            List<String> heading = new ArrayList<>();
            for (TableColumn<?, ?> column : columns) heading.add(column.getText());
            writeLine(writer, heading);

            // Rows are read by index through getCellData, so the values come from the columns'
            // value factories, in the table's current item order.
            for (int i = 0; i < table.getItems().size(); i++) {
                List<String> line = new ArrayList<>();
                for (TableColumn<?, ?> column : columns) line.add(toText(column.getCellData(i), eventState));
                writeLine(writer, line);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static String toText(Object value, EventState eventState) {
        if (value == null) return "";
        // Entries, cells and lists each get a readable form; any list is cast to UIPenalty items,
        // which the unchecked cast relies on.
        if (value instanceof UIEventEntry entry) return entry.toReadable(eventState);
        if (value instanceof Cell cell) return cell.content != null ? cell.content : "";
        if (value instanceof List<?> penalties) return UIPenalty.humanReadableFormat((List<UIPenalty>) penalties);
        return value.toString();
    }

    private static void writeLine(Writer writer, List<String> values) throws IOException {
        List<String> quoted = new ArrayList<>(values.size());
        for (String value : values) {
            // A field is quoted only when it holds a quote, comma, CR or LF, and inner quotes are
            // doubled: a"b becomes "a""b". (?s) lets . match line breaks, so multi-line values are
            // caught.
            quoted.add(value.matches("(?s).*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
        }
        writer.write(String.join(",", quoted) + "\r\n");
    }
}
