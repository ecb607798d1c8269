package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.RunResult;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TimingTable {
    public List<Table> tables = new ArrayList<>(1);

    /**
     * One table; or, when scoring by day with no day chosen, one table per day that has runs, titled with that day.
     */
    public TimingTable(TimingTableConfig config, TimingData data) {
        TreeSet<LocalDate> days = new TreeSet<>();
        if (config.shouldScoreByDay && (config.dateFilter == null || config.dateFilter.isAllDays())) {
            for (RunResult rr : data.runResults) {
                if (rr.when != null) {
                    days.add(TimingDateFilter.localDate(rr.when));
                }
            }
        }
        if (days.isEmpty()) {
            tables.add(new Table(config, data));
            return;
        }

        TimingDateFilter chosen = config.dateFilter;
        for (LocalDate day : days) {
            config.dateFilter = TimingDateFilter.of(day);
            // each day gets its own data (and caches) holding only its runs, so other days' runs never score in it
            TimingData dayData = new TimingData();
            dayData.title = day.toString();
            dayData.event = data.event;
            dayData.competitors = data.competitors;
            dayData.vehicles = data.vehicles;
            dayData.entries = data.entries;
            dayData.penalties = data.penalties;
            dayData.runResults = new ArrayList<>();
            for (RunResult rr : data.runResults) {
                if (config.dateFilter.matches(rr.when)) {
                    dayData.runResults.add(rr);
                }
            }
            tables.add(new Table(config, dayData));
        }
        config.dateFilter = chosen;
    }
}
