/*
 * Represents one timed run of an entry and turns it into a RunResultSummary for display and
 * scoring. toSummary first asks getPenaltySummary to add up the penalties attached to this run. In
 * scoring mode that step may replace a DNF run's time with the slowest time in its class.
 * toSummary then applies an optional time multiplier and formats the raw and scorable times. Both
 * helpers read entries, penalties and event settings from the TimingData passed in.
 */
package com.dormerix.timing_core.dto;

import com.dormerix.timing_core.lib.PenaltySummary;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;

import java.util.List;
import java.util.Objects;

public class RunResult {
    public ID id;
    public ID entry_id;
    public long event_id;
    public String when;
    public int run_number;
    public Integer scorable_run_number;
    public Integer duration_ms;
    public String note;
    public boolean isScorable;

    /**
     * Finds this run's entry to get its class, then asks TimingData for the slowest time in that
     * class at the same scorable run number, passing the entry id along. The entry must be in the
     * cache because its fields are read without a null check, and a null result means no time was
     * found.
     */
    public Integer getSlowestTimeInClassPreferOtherRuns(String modifierType, TimingData timingData) {
        Entry entry = timingData.getEntryByIdCached(entry_id);
        return timingData.getSlowestTimeInClassSameRunNumber(modifierType, entry.entry_class_id, entry.id, scorable_run_number);
    }

    /**
     * Penalties are fetched per entry, so each one is filtered down to those whose run_result_id
     * matches this run; this.id must not be null.
     */
    public PenaltySummary getPenaltySummary(String modifierType, TimingData timingData, boolean isInScoringMode) {
        PenaltySummary summary = new PenaltySummary();
        List<Penalty> penalties = timingData.getPenaltiesForEntryCached(entry_id);
        if (penalties != null) {
            for (Penalty penalty : penalties) {
                if (!this.id.equals(penalty.run_result_id)) {
                    continue;
                }
                // Any stated duration is added whatever the penalty type, so a 2000 ms cone plus a
                // DNF without a duration gives ms = 2000.
                if (penalty.duration_ms != null) {
                    summary.ms += penalty.duration_ms;
                }
                if (Objects.equals(penalty.type, "cone")) {
                    summary.cones++;
                } else if (Objects.equals(penalty.type, "dnf")) {
                    summary.dnf = true;
                    // scoring logic for DNF
                    if (isInScoringMode) {
                        // The override replaces only the run's base time; toSummary still adds the
                        // accumulated ms on top of it.
                        if (timingData.event.type.scoring_dnf_use_slowest_time_in_class) {
                            Integer slowestTime = getSlowestTimeInClassPreferOtherRuns(modifierType, timingData);
                            if (slowestTime != null) {
                                summary.override_ms = slowestTime;
                            }
                        }
                        // Configured DNF seconds apply only when the penalty carries no duration
                        // of its own. Ten configured seconds add 10000 ms, while a DNF that
                        // carries 5000 ms keeps just that.
                        if ((penalty.duration_ms == null || penalty.duration_ms == 0) && timingData.event.type.scoring_dnf_penalty_seconds != null) {
                            summary.ms += timingData.event.type.scoring_dnf_penalty_seconds * 1000;
                        }
                    }
                }
            }
        }
        return summary;
    }

    /**
     * modifierType is only passed through to the slowest-time lookup, while modifierDuration is
     * the multiplier applied to the raw time.
     */
    public RunResultSummary toSummary(String modifierType, Entry entry, TimingData timingData, boolean isInScoringMode, Double modifierDuration) {
        RunResultSummary summary = new RunResultSummary();
        summary.entry = entry;
        summary.run = this;

        PenaltySummary penaltySummary = this.getPenaltySummary(modifierType, timingData, isInScoringMode);
        summary.penalties_ms = penaltySummary.ms;
        
        // A modifier of 0.9 turns 50000 ms into 45000; the cast truncates any fraction, and a run
        // without a duration counts as 0 ms.
        summary.raw_time_ms = this.duration_ms != null
            ? (modifierDuration != null // apply modifier, if it exists.
                ? (int)(modifierDuration * this.duration_ms)
                : this.duration_ms) 
            : 0;

        summary.time_with_penalties_ms = summary.raw_time_ms + summary.penalties_ms;
        summary.raw_with_penalties = TimeFormat.formatWithPenalty(summary.raw_time_ms, summary.penalties_ms, 0);
        // With a DNF override of 60000 ms and 10000 ms of penalties, the scorable time is 70000
        // whatever the raw time was; without an override it equals raw time plus penalties.
        summary.scorable_time_ms = penaltySummary.override_ms != null
            ? penaltySummary.override_ms + penaltySummary.ms
            : summary.time_with_penalties_ms;
        
        // The display uses the same base as the scorable time, and the last argument flags a DNF
        // to the formatter.
        summary.scorable_display = TimeFormat.formatWithPenalty(
            penaltySummary.override_ms != null ? penaltySummary.override_ms : summary.raw_time_ms,
            penaltySummary.ms,
            penaltySummary.dnf ? 1 : 0
        );

        summary.penaltySummary = penaltySummary;

        return summary;
    }
}
