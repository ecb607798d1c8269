/*
 * Tests FunStats on a small two-class field, collecting each category's stats under "category:
 * stat" and comparing them with the expected text.
 */
package com.dormerix.timing_core;

import static org.junit.jupiter.api.Assertions.*;

import com.dormerix.timing_core.lib.FunStat;
import com.dormerix.timing_core.lib.FunStatCategory;
import com.dormerix.timing_core.lib.FunStats;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class FunStatsTest {

    @Test
    void statsNameTheConeKillerAndTheFastestOverallAndPerClass() {
        Fixture f = new Fixture(null);
        // Ann has two runs with a cone on each, Bob runs 49 s with one cone in class A, and Cal
        // runs 55 s in class B.
        var ann = f.runs(f.entry(1, "Ann"), 50000, 50500);
        f.penalty(ann[0], "cone", 2000);
        f.penalty(ann[1], "cone", 2000);
        f.penalty(f.runs(f.entry(1, "Bob"), 49000)[0], "cone", 2000);
        f.runs(f.entry(2, "Cal"), 55000);
        f.runs(f.entry(2, "Dee"), (Integer) null); // no time yet: never the fastest
        TimingTableConfig config = Fixture.config();
        // Without this setting, the table is not prepared for FunStats.
        config.setupPreReqsForFunStats = true;

        // A TreeMap gives one key for each category and stat pair.
        Map<String, String> stats = new TreeMap<>();
        for (FunStatCategory category : new FunStats(f.table(config), f.data).stats) {
            for (FunStat stat : category.stats) {
                stats.put(category.title + ": " + stat.title, stat.value);
            }
        }

        // Bob's 49 s run is fastest both overall and in A; his cone shows as +2.0s.
        assertEquals(Map.of(
                "Overall Stats: Cone Killer", "Ann with 2 cones.",
                "Overall Stats: Fastest Time of Day", "Bob with 49.0s +2.0s.",
                "Fastest Run Per Class: A", "Bob with 49.0s +2.0s.",
                "Fastest Run Per Class: B", "Cal with 55.0s."), stats);
    }
}
