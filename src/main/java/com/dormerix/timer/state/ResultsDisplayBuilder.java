/*
 * Builds JavaFX results tables. TimingTableBuilder turns the event state and config into tables,
 * and each table becomes a TableView with its title labels above it and one column per heading
 * cell. Rows are sorted by class and then by total time. Clicking a cell linked to a run result
 * looks up the matching UIRunResult and asks the main window to select it. Both builders return a
 * ResultsTables holding the root VBox and every TableView added.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class ResultsDisplayBuilder {

    /**
     * Holds a single table with no columns or rows.
     */
    public static ResultsTables createEmpty() {
        ResultsTables result = new ResultsTables();

        TableView<Row> tv = createEmptyTable();

        result.ui = new VBox(tv);
        result.tableViews.add(tv);

        return result;
    }

    /**
     * Shared setup: read-only, the last column takes spare width, and the table grows vertically
     * within its VBox.
     */
    private static TableView<Row> createEmptyTable() {
        TableView<Row> result = new TableView<>();

        result.setEditable(false);
        result.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox.setVgrow(result, Priority.ALWAYS);

        return result;
    }

    public static ResultsTables build(MainWindow mainWindow, EventState eventState, TimingTableConfig config) {
        ResultsTables result = new ResultsTables();
        VBox root = new VBox(10);
        result.ui = root;
        root.setAlignment(Pos.CENTER);

        // Populate a TableView for each table
        for (Table t : TimingTableBuilder.build(config, TimingTableBuilder.buildData(eventState)).tables) {
            TableView<Row> tv = createEmptyTable();
            ObservableList<Row> rows = FXCollections.observableArrayList();

            // Table Title
            for (String title : t.titles) {
                Label titleLabel = new Label(title);
                titleLabel.setPadding(new Insets(5, 0, 5, 0));
                titleLabel.setAlignment(Pos.CENTER);
                root.getChildren().add(titleLabel);
            }

            root.getChildren().add(tv);

            TableColumn<Row, Cell> classColumn = null;
            TableColumn<Row, Cell> timeColumn = null;
            for (int i = 0; i < t.heading.cells.size(); i++) {
                HeadingCell hc = t.heading.cells.get(i);

                TableColumn<Row, Cell> col = new TableColumn<>(hc.content);
                // If several headings share a column type, the last one is kept for sorting.
                if (hc.colType == ColType.CLASS) {
                    classColumn = col;
                    col.setSortType(TableColumn.SortType.ASCENDING);
                } else if (hc.colType == ColType.TOTAL_TIME) {
                    timeColumn = col;
                    col.setSortType(TableColumn.SortType.ASCENDING);
                }
                col.setCellFactory(new Callback<>() {
                    @Override
                    public TableCell<Row, Cell> call(TableColumn<Row, Cell> param) {
                        // The cell shows only its Label, which carries the click handler.
                        return new TableCell<>() {
                            private final Label label;

                            {
                                label = new Label();

                                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                setAlignment(Pos.CENTER);
                                setGraphic(label);

                                label.setOnMouseClicked(event -> {
                                    Cell item = getItem();
                                    if (item != null && item.runResult != null) {
                                        // Matches on the timing form of each run result's id and
                                        // selects the first match; nothing happens if none
                                        // matches.
                                        for (UIRunResult r : eventState.runResults) {
                                            if (r.getId().toTimingID().equals(item.runResult.id)) {
                                                mainWindow.switchToRunResultSelected(r);
                                                break;
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            protected void updateItem(Cell item, boolean empty) {
                                super.updateItem(item, empty);
                                // Cells are reused while scrolling, so empty ones must drop the
                                // label or they would show stale text.
                                if (empty || item == null) {
                                    setGraphic(null);
                                } else {
                                    label.setText(item.content);
                                    setGraphic(label);
                                }
                            }
                        };
                    }
                });
                col.setComparator(Cell::compareTo);
                // A final copy of the loop index is needed by the value factory below.
                final int colIndex = i;
                col.setCellValueFactory(new Callback<>() {
                    @Override
                    public ObservableValue<Cell> call(TableColumn.CellDataFeatures<Row, Cell> param) {
                        // This value never fires change events and reads the row's cell at
                        // colIndex on each call, so every row needs a cell for each heading index.
                        return new ObservableValueBase<>() {
                            @Override
                            public Cell getValue() {
                                return param.getValue().cells.get(colIndex);
                            }
                        };
                    }
                });

                tv.getColumns().add(col);
            }

            rows.setAll(t.rows);
            tv.setItems(rows);

            // Class is the primary sort key and total time the secondary one, both ascending as
            // defined by Cell.compareTo; tv.sort applies this order once the rows are in place.
            if (classColumn != null) {
                classColumn.setSortType(TableColumn.SortType.ASCENDING);
                tv.getSortOrder().add(classColumn);
            }
            if (timeColumn != null) {
                timeColumn.setSortType(TableColumn.SortType.ASCENDING);
                tv.getSortOrder().add(timeColumn);
            }
            tv.sort();

            result.tableViews.add(tv);
        }

        return result;
    }

    public static class ResultsTables {
        /**
         * Lists the views in the order their tables were built.
         */
        public List<TableView<Row>> tableViews = new ArrayList<>(0);
        public VBox ui;
    }
}
