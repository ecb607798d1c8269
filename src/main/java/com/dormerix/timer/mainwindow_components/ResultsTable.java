/*
 * Shows event results in a panel that starts with empty placeholder tables and is rebuilt from
 * scratch on each update. The same timingTableConfig object is passed to both the filter controls
 * and the table builder on every rebuild, so the scoring options persist across updates. The
 * filter's callback calls update again with the same event state.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ResultsTable extends BaseTable {

    private final MainWindow mainWindow;
    final TimingTableConfig timingTableConfig = new TimingTableConfig();

    private ResultsDisplayBuilder.ResultsTables resultsTables = null;

    public ResultsTable(MainWindow mainWindow) {
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));
        this.mainWindow = mainWindow;

        // These options are set only once, here. Later rebuilds reuse this config object, so
        // whatever the filter changes carries into the next build.
        timingTableConfig.shouldScoreByDay = true;
        timingTableConfig.showPlace = true;
        timingTableConfig.showPlaceDiff = true;
        timingTableConfig.sorts = new ArrayList<>(0);

        // Placeholder tables, so getTableViews has something to return before the first update.
        resultsTables = ResultsDisplayBuilder.createEmpty();
        getChildren().add(resultsTables.ui);
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {}

    public void update(EventState eventState) {
        // Clearing first drops the old filter and tables. Without it, each update would stack
        // another filter and table set below the previous ones.
        getChildren().clear();

        ResultsFilter filterUI = new ResultsFilter(
                timingTableConfig,
                eventState,
                () -> update(eventState));
        filterUI.setPadding(new Insets(5));

        resultsTables = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig);
        getChildren().addAll(
                filterUI,
                resultsTables.ui);
        // Lets the tables take all spare vertical space below the filter.
        setVgrow(resultsTables.ui, Priority.ALWAYS);
    }

    public List<TableView<Row>> getTableViews() {
        return resultsTables.tableViews;
    }

    @Override
    public HBox getToolbar() {
        return null;
    }
}
