package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Everything a Table is built from. The fields are set after construction, so the look-ups are built on first use.
 * The first String parameter of the methods is the config's useModifierType.
 */
public class TimingData {
    public String title;
    public Event event;
    public List<Competitor> competitors;
    public List<Vehicle> vehicles;
    public List<RunResult> runResults;
    public List<Entry> entries;
    public List<Penalty> penalties;

    private Map<ID, Entry> entriesByID;
    private Map<ID, List<Penalty>> penaltiesByEntry;
    private Map<String, Double> modifiers;

    /**
     * Built from entries on the first call, so entries must be set by then. Entries added later
     * are not seen, and a duplicate id keeps the last one.
     */
    public Entry getEntryByIdCached(ID entryId) {
        if (entriesByID == null) {
            entriesByID = new HashMap<>(entries.size());
            for (Entry e : entries) {
                entriesByID.put(e.id, e);
            }
        }
        return entriesByID.get(entryId);
    }

    /** @return the entry's penalties (on its runs or on the entry itself), or null if it has none. */
    public List<Penalty> getPenaltiesForEntryCached(ID entryId) {
        // Grouped by entry id on the first call. Later changes to penalties are not picked up.
        if (penaltiesByEntry == null) {
            penaltiesByEntry = new HashMap<>();
            for (Penalty p : penalties) {
                penaltiesByEntry.computeIfAbsent(p.entry_id, _ -> new ArrayList<>()).add(p);
            }
        }
        return penaltiesByEntry.get(entryId);
    }

    /** @return the multiplier on raw times for the class under that modifier type, or null if none. */
    public Double getClassModifierCached(String modifierType, ID classId) {
        // With no modifier type there is no modifier, and the event is not read.
        if (modifierType == null) {
            return null;
        }
        if (modifiers == null) {
            modifiers = new HashMap<>();
            if (event.type.modifiers != null) {
                for (CompClassModifier m : event.type.modifiers) {
                    // The key is type/class id, so a type T and class 3 give "T/3". A later
                    // duplicate overwrites the earlier one, and the look-up below must build its
                    // key the same way.
                    modifiers.put(m.type + "/" + m.comp_class_id, m.amount);
                }
            }
        }
        return modifiers.get(modifierType + "/" + classId.id);
    }

    /**
     * Counts anew on every call, since nothing is stored.
     */
    public int getMostCommonRunCountForClassCached(Map<ID, List<RunResult>> runsByEntry, ID classId) {
        return getMostCommonRunCount(runsByEntry, classId);
    }

    public int getMostCommonRunCountOverallCached(Map<ID, List<RunResult>> runsByEntry) {
        return getMostCommonRunCount(runsByEntry, null);
    }

    /**
     * The most common number of runs among the entries (of the class, or all if classId is null) that have runs;
     * a tie goes to the lower count, so every tied entry is still placed. 0 if none has runs.
     */
    private int getMostCommonRunCount(Map<ID, List<RunResult>> runsByEntry, ID classId) {
        Map<Integer, Integer> entriesByRunCount = new HashMap<>();
        for (Entry e : entries) {
            List<RunResult> runs = runsByEntry.get(e.id);
            if (runs != null && (classId == null || classId.equals(e.entry_class_id))) {
                // Entries with no list in runsByEntry are left out, while an empty list counts as
                // 0 runs.
                entriesByRunCount.merge(runs.size(), 1, Integer::sum);
            }
        }
        int mostCommon = 0;
        int mostEntries = 0;
        for (Map.Entry<Integer, Integer> count : entriesByRunCount.entrySet()) {
            // HashMap order is arbitrary, so the lower-count tie rule is what makes the result
            // stable. For example, counts {3 runs: 4 entries, 4 runs: 4 entries} give 3.
            if (count.getValue() > mostEntries || (count.getValue() == mostEntries && count.getKey() < mostCommon)) {
                mostCommon = count.getKey();
                mostEntries = count.getValue();
            }
        }
        return mostCommon;
    }

    /** @param runNum the run's 1-based position among the entry's runs; runs past the class's usual count don't score. */
    public boolean isRunScorable(String modifierType, Map<ID, List<RunResult>> runsByEntry, ID classId, int runNum, RunResult rr) {
        // Every run scores unless the event scores by the most common count. For example, with
        // most of the class on 3 runs, run 4 does not score.
        return !event.type.score_by_most_common_run_count || runNum <= getMostCommonRunCountForClassCached(runsByEntry, classId);
    }

    public boolean isRunScorableOverall(String modifierType, Map<ID, List<RunResult>> runsByEntry, int runNum, RunResult rr) {
        return !event.type.score_by_most_common_run_count || runNum <= getMostCommonRunCountOverallCached(runsByEntry);
    }

    /**
     * For a DNF: the slowest raw time (with the class modifier) of the other entries in the class on the same scorable run,
     * leaving out runs without a time and other DNFs. null if there is none.
     */
    public Integer getSlowestTimeInClassSameRunNumber(String modifierType, ID classId, ID excludeEntryId, Integer scorableRunNumber) {
        Double modifier = getClassModifierCached(modifierType, classId);
        Integer slowest = null;
        for (RunResult rr : runResults) {
            Entry e = getEntryByIdCached(rr.entry_id);
            // A null or non-positive duration counts as no time.
            if (e == null || !classId.equals(e.entry_class_id) || e.id.equals(excludeEntryId) || !rr.isScorable
                    || !Objects.equals(rr.scorable_run_number, scorableRunNumber) || rr.duration_ms == null || rr.duration_ms <= 0
                    || isDNF(rr)) {
                continue;
            }
            // The modifier scales the time and the cast truncates it, so 0.9 × 45,123 ms gives
            // 40,610 ms.
            int ms = modifier != null ? (int) (modifier * rr.duration_ms) : rr.duration_ms;
            if (slowest == null || ms > slowest) {
                slowest = ms;
            }
        }
        return slowest;
    }

    private boolean isDNF(RunResult rr) {
        List<Penalty> list = getPenaltiesForEntryCached(rr.entry_id);
        if (list != null) {
            for (Penalty p : list) {
                // Only a "dnf" penalty on this very run counts, and one with another run id does
                // not.
                if (rr.id.equals(p.run_result_id) && Objects.equals(p.type, "dnf")) {
                    return true;
                }
            }
        }
        return false;
    }
}
