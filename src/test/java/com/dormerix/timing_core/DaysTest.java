/*
 * Tests day handling in timing results: TimingDateFilter matching a server UTC time against a
 * local calendar day, TimingTable building one table per day when scoring by day, and the day list
 * that ResultsFilter builds from an event's start and end dates.
 */
package com.dormerix.timing_core;

import static com.dormerix.timing_core.Fixture.cell;
import static com.dormerix.timing_core.lib.ColType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormerix.model.EventSchema;
import com.dormerix.timer.TestEnv;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;
import com.google.gson.Gson;

import java.util.List;
import java.util.TimeZone;

import javafx.scene.control.ComboBox;
import org.junit.jupiter.api.Test;

class DaysTest {

    /**
     * Builds a filter for one year, month and day.
     */
    static TimingDateFilter day(int y, int m, int d) {
        TimingDateFilter filter = new TimingDateFilter();
        filter.filterYear = y;
        filter.filterMonth = m;
        filter.filterDay = d;
        return filter;
    }

    @Test
    void dateFilterMatchesTheLocalDayOfAServerTime() {
        TimeZone saved = TimeZone.getDefault();
        // Chicago is UTC-5 in June, so each UTC time below is shifted back five hours.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            assertTrue(day(2026, 6, 1).matches("2026-06-02T03:00:00.000Z")); // 10 pm on June 1 in Chicago
            assertFalse(day(2026, 6, 1).matches("2026-06-01T04:59:59.999Z")); // 11:59 pm on May 31
            assertFalse(day(2026, 6, 1).matches(null)); // a run still waiting for its time
            // A filter with no day set matches anything, even a missing time.
            assertTrue(new TimingDateFilter().matches(null)); // "All Days" from the web form
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void scoringByDayBuildsOneTableADayUnlessADayIsChosen() {
        Fixture f = new Fixture(null);
        f.type.scoring_dnf_use_slowest_time_in_class = true;
        Entry ann = f.entry(1, "Ann");
        Entry bob = f.entry(1, "Bob");
        // Day 1: Bob's 55 s beats Ann's 70 s, giving places 1 and 2. Day 2: Ann runs 60 s and Bob
        // 40 s with a dnf.
        f.run(ann, 1, 70000, "2026-06-01T12:00:00.000Z");
        f.run(bob, 1, 55000, "2026-06-01T12:01:00.000Z");
        f.run(ann, 2, 60000, "2026-06-02T12:00:00.000Z");
        f.penalty(f.run(bob, 2, 40000, "2026-06-02T12:01:00.000Z"), "dnf", null);
        TimingTableConfig config = Fixture.config();
        config.shouldScoreByDay = true;

        List<Table> tables = new TimingTable(config, f.data).tables;

        // Each table's first title is the day it covers.
        assertEquals(List.of("2026-06-01", "2026-06-02"), tables.stream().map(t -> t.titles.get(0)).toList());
        assertEquals("2 1", cell(tables.get(0), "Ann", PLACE_CLASS) + " " + cell(tables.get(0), "Bob", PLACE_CLASS));
        // the DNF takes the slowest time in class of its own day
        assertEquals("60.0s (DNF)", cell(tables.get(1), "Bob", RUN));
        // Scoring by day leaves dateFilter unset.
        assertNull(config.dateFilter);

        config.dateFilter = day(2026, 6, 2);
        // With day 2 chosen, only that day's table is built, and Ann's total counts only her 60 s
        // run.
        tables = new TimingTable(config, f.data).tables;
        assertEquals(1, tables.size());
        assertEquals("60.0s", cell(tables.get(0), "Ann", TOTAL_TIME));
    }

    @Test
    void dayFilterListsTheLastDayOfAnEventThatEndsEarlierInTheDayThanItStarts() {
        // The JavaFX runtime has to be running before controls such as ComboBox are built.
        TestEnv.startFx();
        EventState state = new EventState(1);
        // The end time of day, 06:00, is earlier than the start, 10:00, yet 20 December must still
        // be listed.
        state.event = new UIEvent(new Gson().fromJson("{'start_date': '2026-12-19T10:00:00-06:00', 'end_date': '2026-12-20T06:00:00-06:00', 'type': {}}", EventSchema.class));

        // The days combo box is the filter's second child.
        ComboBox<?> days = (ComboBox<?>) new ResultsFilter(new TimingTableConfig(), state, () -> {}).getChildren().get(1);

        assertEquals(List.of("All Days", "2026-12-19", "2026-12-20"), days.getItems().stream().map(Object::toString).toList());
    }
}
