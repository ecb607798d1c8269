/*
 * Per-run figures for one entry's run: penalty, raw and penalised times in milliseconds, the
 * scorable time, their display strings and a penalty summary.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.RunResult;

public class RunResultSummary {
    public Entry entry;
    public RunResult run;
    public int penalties_ms;
    public int raw_time_ms;
    public int time_with_penalties_ms;
    public String raw_with_penalties;
    public int scorable_time_ms;
    public String scorable_display;
    public PenaltySummary penaltySummary;
}
