/*
 * Carries an event type's classes, modifiers and scoring settings. It resolves a competition class
 * from its numeric id through a map that is built lazily from the classes list.
 */
package com.dormerix.timing_core.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventType {
    public List<CompClass> classes;
    public List<CompClassModifier> modifiers;
    public boolean allows_co_driver;
    public String name_short;
    public String name;
    public String run_result_format;
    public boolean no_time_means_slowest_in_class;
    public Integer time_mod_ms_missing_time;
    public Integer scoring_dnf_penalty_seconds;
    public boolean scoring_dnf_use_slowest_time_in_class;
    public String scoring_type;
    public boolean score_by_most_common_run_count;

    private Map<Long, CompClass> classesByID;
    /**
     * The map is filled on the first call only, so classes added to the list afterwards are not
     * found. With duplicate ids the last class in the list wins, and an unknown id returns null.
     */
    public CompClass getCompClassByID(Long id) {
        if (classesByID == null) {
            classesByID = new HashMap<>(this.classes.size());
            for (CompClass cc : this.classes) {
                classesByID.put(cc.id, cc);
            }
        }
        return classesByID.get(id);
    }
}
