/*
 * Builds the event's timing data, runs it through TimingTableBuilder with a configuration set for
 * fun stats, and lists the FunStats categories of each resulting table. Each category appears as a
 * bold heading followed by "title: value" lines, all inside a scrollable window that is shown on
 * construction.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.lib.FunStat;
import com.dormerix.timing_core.lib.FunStatCategory;
import com.dormerix.timing_core.lib.FunStats;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FunStatsWindow {

    public FunStatsWindow(EventState eventState) {
        Stage stage = StageProvider.createStage();

        TimingTableConfig config = new TimingTableConfig();
        // The fun-stats flag is set and the sort list is set to an empty list before the build.
        config.setupPreReqsForFunStats = true;
        config.sorts = new ArrayList<>(0);
        // The same data object is passed to the table build and to each FunStats, so both work
        // from one snapshot of the event state.
        TimingData data = TimingTableBuilder.buildData(eventState);

        VBox content = new VBox(5);
        content.setPadding(new Insets(10));
        for (Table table : TimingTableBuilder.build(config, data).tables) {
            for (FunStatCategory category : new FunStats(table, data).stats) {
                Label titleLabel = new Label(category.title);
                titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
                // Top padding of 10 px separates each category from the one above it.
                titleLabel.setPadding(new Insets(10, 0, 0, 0));
                content.getChildren().add(titleLabel);

                for (FunStat stat : category.stats) {
                    content.getChildren().add(new Label(stat.title + ": " + stat.value));
                }
            }
        }

        // This calls toString on eventState.event without a null check, so the event must be set.
        stage.setTitle("Event Timer - Fun Stats - " + eventState.event.toString());
        stage.setScene(new Scene(new ScrollPane(content), 500, 450));
        stage.show();
    }
}
