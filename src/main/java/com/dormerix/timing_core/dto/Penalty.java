package com.dormerix.timing_core.dto;

public class Penalty {
    public ID id;
    public long event_id;
    public String type; // "cone", "gate" or "dnf"
    public String note;
    public Integer duration_ms;
    public ID entry_id;
    public ID run_result_id; // null when the penalty is for the entry, not a run
    public String when;
}
