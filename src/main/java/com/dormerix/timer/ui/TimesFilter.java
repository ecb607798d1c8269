/*
 * Builds a toolbar row that narrows a table's run results to a single event day, or shows all of
 * them. The combo box offers "All Days" and one option per calendar day from the event's start
 * date to its end date inclusive. Each option other than "All Days" holds a TimingDateFilter set
 * to that year, month and day. Choosing an option rebuilds the shared items list from the current
 * EventState and then puts the table's sort order back.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingDateFilter;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

public class TimesFilter extends HBox {

    private EventState eventState;
    /**
     * The list the table displays; filterItems replaces its contents in place instead of giving
     * the table a new list.
     */
    private final ObservableList<UIRunResult> items;
    private final ComboBox<DayOption> dayFilterComboBox;

    public TimesFilter(
            EventState eventState,
            TableView<UIRunResult> table,
            ObservableList<UIRunResult> items) {
        super(10);

        this.setPadding(new Insets(5));

        this.eventState = eventState;
        this.items = items;

        this.dayFilterComboBox = new ComboBox<>();
        ObservableList<DayOption> dayOptions = FXCollections.observableArrayList();
        DayOption allOption = new DayOption("All Days");
        dayOptions.add(allOption);
        OffsetDateTime startTime = eventState.event.getStartDateTime();
        OffsetDateTime endTime = eventState.event.getEndDateTime();
        OffsetDateTime cur = startTime;
        // Compares dates only, so a start on the 3rd and an end on the 5th give three day options
        // whatever the times of day; if the end date is before the start date, only "All Days" is
        // offered.
        while (!cur.toLocalDate().isAfter(endTime.toLocalDate())) {
            dayOptions.add(new DayOption(cur.getYear(), cur.getMonthValue(), cur.getDayOfMonth(), cur.toLocalDate().toString()));
            cur = cur.plusDays(1);
        }
        this.dayFilterComboBox.setValue(allOption);
        this.dayFilterComboBox.setItems(dayOptions);
        this.dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Copies the sort columns before the items are replaced, then reapplies them and
            // sorts, so the filtered rows appear in the user's chosen order.
            ArrayList<TableColumn<UIRunResult, ?>> order = new ArrayList<>(table.getSortOrder());
            this.filterItems();
            table.getSortOrder().setAll(order);
            table.sort();
        });

        this.setAlignment(Pos.CENTER_LEFT);

        this.getChildren().addAll(
                new Label("Filter:"),
                this.dayFilterComboBox
        );
    }

    /**
     * Swaps in the new state only; the displayed items stay as they are until filterItems is
     * called.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
    }

    public void filterItems() {
        DayOption option = dayFilterComboBox.getValue();
        // A null runResults is treated as no results, so the table is simply emptied.
        List<UIRunResult> baseList = this.eventState.runResults == null ? new ArrayList<>(0) : this.eventState.runResults;
        // "All Days" has a null filter and shows every result unfiltered, as does having no
        // selection.
        if (option == null || option.filter == null) {
            this.items.setAll(baseList);
            return;
        }

        List<UIRunResult> newItems = new ArrayList<>(baseList.size());
        for (UIRunResult r : baseList) {
            if (option.filter.matches(r.getWhen())) {
                newItems.add(r);
            }
        }
        this.items.setAll(newItems);
    }

    public static class DayOption {
        /**
         * Null only for the "All Days" option.
         */
        public final TimingDateFilter filter;
        public final String display;

        public DayOption(String display) {
            this.filter = null;
            this.display = display;
        }

        public DayOption(int year, int month, int day, String display) {
            this.filter = new TimingDateFilter();
            this.filter.filterYear = year;
            this.filter.filterMonth = month;
            this.filter.filterDay = day;
            this.display = display;
        }

        @Override
        public String toString() {
            return this.display;
        }
    }
}
