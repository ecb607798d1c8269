/*
 * Builds TimingData in memory for the timing_core tests, without a server. The constructor sets up
 * event 1 with two classes and empty lists. entry, runs, run and penalty append records that draw
 * their ids from one shared counter, and config, table and cell set up a TimingTable and read
 * single cells from it.
 */
package com.dormerix.timing_core;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;

/** A TimingData filled field by field as TimingTableBuilder.buildData fills it: classes A (id 1) and B (id 2). */
class Fixture {
    final TimingData data = new TimingData();
    final EventType type = new EventType();
    /**
     * One counter serves entries, runs and penalties, so no two records share an id.
     */
    private long nextId = 1;

    Fixture(String scoringType) {
        type.classes = new ArrayList<>();
        for (String name : new String[] { "A", "B" }) {
            CompClass cc = new CompClass();
            // Ids follow list order: A is 1 and B is 2.
            cc.id = type.classes.size() + 1;
            cc.name_short = name;
            type.classes.add(cc);
        }
        type.run_result_format = "Run [number]";
        type.scoring_type = scoringType;
        data.event = new Event();
        data.event.id = new ID(1L);
        data.event.type = type;
        data.runResults = new ArrayList<>();
        data.competitors = new ArrayList<>();
        data.vehicles = new ArrayList<>();
        data.entries = new ArrayList<>();
        data.penalties = new ArrayList<>();
    }

    Entry entry(long classId, String driver) {
        Entry e = new Entry();
        e.id = new ID(nextId++);
        e.entry_class_id = new ID(classId);
        e.driver_name = driver;
        // The vehicle number matches the entry id.
        e.vehicle_number = e.id.id.intValue();
        data.entries.add(e);
        return e;
    }

    /** Runs numbered from 1 on 2026-06-01 (noon UTC); a null time is a run without a time yet. */
    RunResult[] runs(Entry e, Integer... times) {
        RunResult[] result = new RunResult[times.length];
        for (int i = 0; i < times.length; i++) {
            // Run i+1 is timed i seconds after noon: three times give runs 1 to 3 at 12:00:00, :01
            // and :02.
            result[i] = run(e, i + 1, times[i], "2026-06-01T12:00:0" + i + ".000Z");
        }
        return result;
    }

    RunResult run(Entry e, int number, Integer ms, String when) {
        RunResult rr = new RunResult();
        // For example, with nextId at 3 the run gets id -3 and nextId becomes 4.
        rr.id = new ID(-(nextId++)); // local ids arrive negative
        rr.entry_id = e.id;
        rr.run_number = number;
        rr.duration_ms = ms;
        rr.when = when;
        data.runResults.add(rr);
        return rr;
    }

    void penalty(RunResult rr, String type, Integer ms) {
        Penalty p = new Penalty();
        p.id = new ID(nextId++);
        p.type = type;
        p.duration_ms = ms;
        // The entry, run id and time are copied from the run, so the penalty falls on the same
        // day.
        p.entry_id = rr.entry_id;
        p.run_result_id = rr.id;
        p.when = rr.when;
        data.penalties.add(p);
    }

    /** As ResultsTable sets it up, without the split by day. */
    static TimingTableConfig config() {
        TimingTableConfig config = new TimingTableConfig();
        config.showPlace = true;
        config.showPlaceDiff = true;
        // An empty sort list, so the table keeps its default order.
        config.sorts = new ArrayList<>(0);
        return config;
    }

    Table table(TimingTableConfig config) {
        return new TimingTable(config, data).tables.get(0);
    }

    /**
     * Returns the content of the given column in the first row whose entry has this driver, or
     * null if there is no such row; a column missing from the heading ends in
     * IndexOutOfBoundsException.
     */
    static String cell(Table t, String driver, ColType col) {
        for (var row : t.rows) {
            if (row.entry != null && driver.equals(row.entry.driver_name)) {
                for (int i = 0; ; i++) {
                    if (t.heading.cells.get(i).colType == col) {
                        return row.cells.get(i).content;
                    }
                }
            }
        }
        return null;
    }
}
