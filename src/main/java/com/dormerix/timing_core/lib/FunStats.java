/*
 * Derives fun statistics from a table's run summaries in a single pass. The pass finds the fastest
 * positive scorable time overall and per class, and totals cones per entry. It then picks the
 * entry with the most cones. It builds an "Overall Stats" category and a "Fastest Run Per Class"
 * category, adding each to stats only when it has at least one line. Class labels come from the
 * event type's class lookup in TimingData.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunStats {
    public final List<FunStatCategory> stats = new ArrayList<>();

    public FunStats(Table table, TimingData data) {
        RunResultSummary fastestOverallRun = null;
        Map<ID, RunResultSummary> fastestPerClassRun = new HashMap<>();
        Map<Entry, Integer> coneStats = new HashMap<>();
        if (table.runResultSummaries != null) {
            for (RunResultSummary summary : table.runResultSummaries.values()) {
                // Only scorable runs count toward any statistic.
                if (!summary.run.isScorable) {
                    continue;
                }
                    // Runs without a positive time can't be the fastest overall
                    if (summary.scorable_time_ms > 0 && (fastestOverallRun == null || summary.scorable_time_ms < fastestOverallRun.scorable_time_ms)) {
                        fastestOverallRun = summary;
                    }

                    // Cones are summed with the Entry object as key, so runs with 2 and 3 cones by
                    // the same entry give 5.
                    if (summary.penaltySummary != null && summary.penaltySummary.cones > 0) {
                        Integer totalConeCountForEntry = coneStats.get(summary.entry);
                        if (totalConeCountForEntry == null) {
                            coneStats.put(summary.entry, summary.penaltySummary.cones);
                        } else {
                            coneStats.put(summary.entry, totalConeCountForEntry + summary.penaltySummary.cones);
                        }
                    }

                    // Classes are keyed by the entry's class ID, and runs whose scorable time is
                    // zero or less are never stored as a class's fastest.
                    RunResultSummary fastestRunThisClass = fastestPerClassRun.get(summary.entry.entry_class_id);
                    if (summary.scorable_time_ms > 0 && (fastestRunThisClass == null || fastestRunThisClass.scorable_time_ms > summary.scorable_time_ms)) {
                        fastestPerClassRun.put(summary.entry.entry_class_id, summary);
                    }
            }
        }

        // Starting at 0 with a strict greater-than means the winner needs at least one cone, and a
        // tie goes to whichever entry the HashMap yields first.
        Entry coneKiller = null;
        int coneKillerCount = 0;
        for (Map.Entry<Entry, Integer> entry : coneStats.entrySet()) {
            if (entry.getValue() > coneKillerCount) {
                coneKillerCount = entry.getValue();
                coneKiller = entry.getKey();
            }
        }

        List<FunStat> overallStats = new ArrayList<>(2);
        if (coneKiller != null) {
            overallStats.add(new FunStat("Cone Killer", coneKiller.driver_name + " with " + coneKillerCount + " cones."));
        }

        if (fastestOverallRun != null) {
            overallStats.add(new FunStat("Fastest Time of Day", fastestOverallRun.entry.driver_name + " with " + fastestOverallRun.scorable_display + "."));
        }
        if (!overallStats.isEmpty()) {
            FunStatCategory overallCat = new FunStatCategory("Overall Stats", overallStats);
            this.stats.add(overallCat);
        } 
        
        List<FunStat> perClassStats = new ArrayList<>(fastestPerClassRun.size());
        for (Map.Entry<ID, RunResultSummary> entry : fastestPerClassRun.entrySet()) {
            ID entry_class_id = entry.getKey();
            RunResultSummary run = entry.getValue();
            // The class ID's numeric id resolves the class, and classes the event type does not
            // list are left out. Each line is labelled with the class's short name.
            CompClass compClass = data.event.type.getCompClassByID(entry_class_id.id);
            if (compClass != null) {
                perClassStats.add(new FunStat(compClass.name_short, run.entry.driver_name + " with " + run.scorable_display + "."));
            }
        }
        if (!perClassStats.isEmpty()) {
            FunStatCategory perClassCat = new FunStatCategory("Fastest Run Per Class", perClassStats);
            this.stats.add(perClassCat);
        }
    }
}
