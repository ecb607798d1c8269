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

    public Integer getSlowestTimeInClassPreferOtherRuns(String eventTypeID, TimingData timingData) {
        Entry entry = timingData.getEntryByIdCached(entry_id);
        Integer slowestTime = timingData.getSlowestTimeInClassSameRunNumber(eventTypeID, entry.entry_class_id, entry.id, scorable_run_number);
        return slowestTime;
    }

    public PenaltySummary getPenaltySummary(String eventTypeID, TimingData timingData, boolean isInScoringMode) {
        PenaltySummary summary = new PenaltySummary();
        List<Penalty> penalties = timingData.getPenaltiesForEntryCached(entry_id);
        if (penalties != null) {
            for (Penalty ce : penalties) {
                if (!this.id.equals(ce.run_result_id)) {
                    continue;
                }
                if (ce.duration_ms != null) {
                    summary.ms += ce.duration_ms;
                }
                if (Objects.equals(ce.type, "cone")) {
                    summary.cones++;
                } else if (Objects.equals(ce.type, "dnf")) {
                    summary.dnf = true;
                    // scoring logic for DNF
                    if (isInScoringMode) {
                        if (timingData.event.type.scoring_dnf_use_slowest_time_in_class) {
                            Integer slowestTime = getSlowestTimeInClassPreferOtherRuns(eventTypeID, timingData);
                            if (slowestTime != null) {
                                summary.override_ms = slowestTime;
                            }
                        }
                        if ((ce.duration_ms == null || ce.duration_ms == 0) && timingData.event.type.scoring_dnf_penalty_seconds != null) {
                            summary.ms += timingData.event.type.scoring_dnf_penalty_seconds * 1000;
                        }
                    }
                }
            }
        }
        return summary;
    }

    public RunResultSummary toSummary(String eventTypeID, Entry entry, TimingData timingData, boolean isInScoringMode, Double modifierDuration) {
        RunResultSummary summary = new RunResultSummary();
        summary.entry = entry;
        summary.run = this;

        PenaltySummary penaltySummary = this.getPenaltySummary(eventTypeID, timingData, isInScoringMode);
        summary.penalties_ms = penaltySummary.ms;
        
        summary.raw_time_ms = this.duration_ms != null
            ? (modifierDuration != null // apply modifier, if it exists.
                ? (int)(modifierDuration * (double)this.duration_ms)
                : this.duration_ms) 
            : 0;

        summary.time_with_penalties_ms = summary.raw_time_ms + summary.penalties_ms;
        summary.raw_with_penalties = TimeFormat.formatWithPenalty(summary.raw_time_ms, summary.penalties_ms, 0);
        summary.scorable_time_ms = penaltySummary.override_ms != null
            ? penaltySummary.override_ms + penaltySummary.ms
            : summary.time_with_penalties_ms;
        
        summary.scorable_display = TimeFormat.formatWithPenalty(
            penaltySummary.override_ms != null ? penaltySummary.override_ms : summary.raw_time_ms,
            penaltySummary.ms,
            penaltySummary.dnf ? 1 : 0
        );

        summary.penaltySummary = penaltySummary;

        return summary;
    }
}
