/*
 * Builds timing tables from small Fixture data sets and checks the text of single cells, which
 * Fixture.cell looks up by driver name and column type. Each test makes a fresh Fixture, sets
 * scoring flags on f.type or edits the data, and adds entries whose run times are in milliseconds,
 * plus any penalties. It then calls f.table with a config and reads the result. Class 1 shows as
 * "A" and class 2 as "B", and places and diffs are counted within each class unless the overall
 * place column is asked for.
 */
package com.dormerix.timing_core;

import static com.dormerix.timing_core.Fixture.cell;
import static com.dormerix.timing_core.lib.ColType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.SortConfig;
import com.dormerix.timing_core.lib.SortDir;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class TableTest {

    @Test
    void classPlacesAndDiffsCountConesAndScoreADnfAsTheSlowestInClass() {
        // Trace: Ann scores 50.0 plus a 2.0 cone for 52.0, and Bob scores 51.0. Cal's DNF run is
        // replaced by the slowest raw time in the class, 51.0, plus the 10 s DNF penalty, giving
        // 61.0. Cal's diff is therefore 61.0 − 52.0 = +9.0 to Ann, the place just ahead, and the
        // leader's diff is 0.0.
        Fixture f = new Fixture(null);
        f.type.scoring_dnf_use_slowest_time_in_class = true;
        f.type.scoring_dnf_penalty_seconds = 10;
        f.penalty(f.runs(f.entry(1, "Ann"), 50000)[0], "cone", 2000);
        f.runs(f.entry(1, "Bob"), 51000);
        f.penalty(f.runs(f.entry(1, "Cal"), 40000)[0], "dnf", null);
        f.runs(f.entry(1, "Dee"), (Integer) null); // not timed yet: no place, and no place taken
        f.runs(f.entry(2, "Eve"), 70000);

        Table t = f.table(Fixture.config());

        assertEquals(List.of("Class #", "#", "Driver", "Place", "Diff", "Total", "Run 1"),
                t.heading.cells.stream().map(h -> h.content).toList());
        assertEquals("1 0.0 51.0s", cell(t, "Bob", PLACE_CLASS) + " " + cell(t, "Bob", DIFF_PLACE) + " " + cell(t, "Bob", TOTAL_TIME));
        assertEquals("2 +1.0 50.0s +2.0s", cell(t, "Ann", PLACE_CLASS) + " " + cell(t, "Ann", DIFF_PLACE) + " " + cell(t, "Ann", TOTAL_TIME));
        assertEquals("3 +9.0 51.0s (DNF) +10.0s", cell(t, "Cal", PLACE_CLASS) + " " + cell(t, "Cal", DIFF_PLACE) + " " + cell(t, "Cal", RUN));
        // An untimed entry gives an empty place cell, while an entry with too few runs in the
        // run-count test gives null.
        assertEquals("", cell(t, "Dee", PLACE_CLASS));
        assertEquals("1", cell(t, "Eve", PLACE_CLASS));
    }

    @Test
    void totalTimeEventAddsScorableRunsAndBestTimeEventKeepsTheFastest() {
        // The same runs are scored both ways: CM sums 50.0 + 48.0 = 98.0 and skips the untimed
        // third run, while BEST keeps 48.0.
        for (String scoring : new String[] { "CM", "BEST" }) {
            Fixture f = new Fixture(scoring);
            f.runs(f.entry(1, "Ann"), 50000, 48000, null); // the last run has no time yet
            Table t = f.table(Fixture.config());
            if (scoring.equals("CM")) {
                assertEquals("98.0s", cell(t, "Ann", TOTAL_TIME));
            } else {
                assertEquals("48.0s", cell(t, "Ann", BEST_TIME));
            }
        }
    }

    @Test
    void bestTimeEventPlacesByTheBestRunAndMarksItDnfOnlyWhenItIsOne() {
        // The best times are Bob 49.0, Ann 50.0 and Cal 55.0, so the order is Bob, Ann, Cal, and
        // no DNF mark may appear on Cal's best time.
        Fixture f = new Fixture("BEST");
        f.runs(f.entry(1, "Ann"), 52000, 50000);
        f.runs(f.entry(1, "Bob"), 49000, 90000);
        f.penalty(f.runs(f.entry(1, "Cal"), 40000, 55000)[0], "dnf", 200000); // the DNF is the best run until the clean 55s

        Table t = f.table(Fixture.config());

        assertEquals("1 49.0s", cell(t, "Bob", PLACE_CLASS) + " " + cell(t, "Bob", BEST_TIME));
        assertEquals("2 +1.0 50.0s", cell(t, "Ann", PLACE_CLASS) + " " + cell(t, "Ann", DIFF_PLACE) + " " + cell(t, "Ann", BEST_TIME));
        assertEquals("3 55.0s", cell(t, "Cal", PLACE_CLASS) + " " + cell(t, "Cal", BEST_TIME));
    }

    @Test
    void aPenaltyOfTheEntryNotOfARunCountsInTheTotalAndThePlaces() {
        Fixture f = new Fixture(null);
        f.penalty(f.runs(f.entry(1, "Ann"), 50000)[0], "cone", 2000);
        // With run_result_id cleared, the last penalty belongs only to the entry, yet it still
        // adds 2.0 s, so Ann's 52.0 falls behind Bob's 51.0.
        f.data.penalties.getLast().run_result_id = null;
        f.runs(f.entry(1, "Bob"), 51000);

        Table t = f.table(Fixture.config());

        assertEquals("2 +1.0 50.0s +2.0s", cell(t, "Ann", PLACE_CLASS) + " " + cell(t, "Ann", DIFF_PLACE) + " " + cell(t, "Ann", TOTAL_TIME));
        assertEquals("1", cell(t, "Bob", PLACE_CLASS));
    }

    @Test
    void classModifierScalesTimesAndChangesTheOverallOrder() {
        Fixture f = new Fixture(null);
        f.type.modifiers = List.of(new CompClassModifier("pax", 0.8, 1L), new CompClassModifier("street", 0.5, 2L));
        f.runs(f.entry(1, "Ann"), 60000);
        f.runs(f.entry(2, "Bob"), 50000);
        TimingTableConfig config = Fixture.config();
        config.showOverallPlace = true;

        // Unmodified, Ann's 60.0 is slower than Bob's 50.0, so Bob is first overall.
        Table raw = f.table(config);
        assertEquals("2 1", cell(raw, "Ann", PLACE_OVERALL) + " " + cell(raw, "Bob", PLACE_OVERALL));

        // The same config object is changed and reused. With pax, Ann's class 1 time becomes 60.0
        // × 0.8 = 48.0, which beats Bob's 50.0 and flips the overall order; this also shows that
        // Bob's street modifier of 0.5 is not applied.
        config.useModifierType = "pax";
        Table pax = f.table(config);
        assertEquals("48.0s", cell(pax, "Ann", RUN));
        assertEquals("1 2", cell(pax, "Ann", PLACE_OVERALL) + " " + cell(pax, "Bob", PLACE_OVERALL));
    }

    @Test
    void runsBeyondTheMostCommonCountDoNotScore() {
        Fixture f = new Fixture(null);
        // The run counts are 2, 2, 3 and 1, so the most common count is 2.
        f.type.score_by_most_common_run_count = true;
        f.runs(f.entry(1, "Ann"), 50000, 50000);
        f.runs(f.entry(1, "Bob"), 51000, 51000);
        RunResult[] cal = f.runs(f.entry(1, "Cal"), 52000, 52000, 30000); // a re-run
        f.runs(f.entry(1, "Dee"), 40000); // too few runs: not placed

        Table t = f.table(Fixture.config());

        // Building the table sets the flag on Cal's third run object itself. Cal's total is 52.0 +
        // 52.0 = 104.0, behind Ann's 100.0 and Bob's 102.0, which makes Cal third.
        assertFalse(cal[2].isScorable);
        assertEquals("104.0s", cell(t, "Cal", TOTAL_TIME));
        assertEquals("3", cell(t, "Cal", PLACE_CLASS));
        assertNull(cell(t, "Dee", PLACE_CLASS));
    }

    @Test
    void sortingGroupsClassesUnderDividerRows() {
        Fixture f = new Fixture(null);
        f.runs(f.entry(2, "Bob"), 50000);
        Entry none = f.entry(1, "Ann"); // no runs: no place, sorts last in its class
        f.runs(f.entry(1, "Cal"), 52000);
        f.runs(f.entry(1, "Dee"), 51000);
        TimingTableConfig config = Fixture.config();
        // Rows are sorted by class first, then by class place ascending.
        config.sorts = List.of(new SortConfig(CLASS, SortDir.ASC), new SortConfig(PLACE_CLASS, SortDir.ASC));

        Table t = f.table(config);

        // Divider rows have no entry and carry the class name in their first cell. Ann has no
        // place, so she comes after the placed Dee (51.0) and Cal (52.0) even though she was
        // entered before them.
        assertEquals(List.of("A", "Dee", "Cal", "Ann", "B", "Bob"),
                t.rows.stream().map(r -> r.entry == null ? r.cells.get(0).content : r.entry.driver_name).toList());
        Row divider = t.rows.get(0);
        // The divider holds one cell whose colspan equals the number of cells in an entry row.
        assertEquals(1, divider.cells.size());
        assertEquals(t.rows.get(1).cells.size(), divider.cells.get(0).colspan);
        assertSame(none, t.rows.get(3).entry);
    }
}
