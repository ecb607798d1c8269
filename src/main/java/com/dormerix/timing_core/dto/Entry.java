/*
 * Describes one competitor entry in an event, with its driver, co-driver, vehicle and class held
 * as ID references. Its helpers turn these into display text. They prefer names and numbers stored
 * on the entry itself, then look up the Competitor map passed in, and return "N/A" when nothing is
 * found.
 */
package com.dormerix.timing_core.dto;

import java.util.Map;

public class Entry {
    public ID id;
    public long event_id;
    public ID entry_class_id;
    public Integer total_time;
    public ID driver_id;
    public String driver_name;
    public ID co_driver_id;
    public String co_driver_name;
    public ID vehicle_id;
    public Integer vehicle_number;
    public String vehicle_number_display;

    /**
     * An empty display string counts as unset, so a stored number 7 falls through to "7"; with
     * neither set the result is "N/A".
     */
    public String getDisplayVehicleNumber() {
        if (vehicle_number_display != null && !vehicle_number_display.isEmpty()) {
            return vehicle_number_display;
        }
        if (vehicle_number != null) {
            return String.valueOf(vehicle_number);
        }
        return "N/A";
    }

    /**
     * The lookup depends on ID's equals and hashCode, and a null driver_id is passed to get as it
     * is.
     */
    public String getReadableDriverName(Map<ID, Competitor> competitorsByID) {
        if (driver_name != null) {
            return driver_name;
        }
        Competitor competitor = competitorsByID.get(driver_id);
        if (competitor != null) {
            return competitor.name;
        }
        return "N/A"; // error
    }

    /**
     * Uses the same fallback order as the driver name, applied to the co-driver fields.
     */
    public String getReadableCoDriverName(Map<ID, Competitor> competitorsByID) {
        if (co_driver_name != null) {
            return co_driver_name;
        }
        Competitor competitor = competitorsByID.get(co_driver_id);
        if (competitor != null) {
            return competitor.name;
        }
        return "N/A"; // error
    }
}
