/*
 * Kinds of table column; Row's comparator sorts on the heading cell of matching type.
 */
package com.dormerix.timing_core.lib;

public enum ColType {
    CLASS,
    ENTRY_NUMBER,
    DRIVER_NAME,
    CO_DRIVER_NAME,
    VEHICLE,
    PLACE_CLASS,
    DIFF_PLACE,
    PLACE_OVERALL,
    DIFF_OVERALL,
    TOTAL_TIME,
    BEST_TIME,
    RUN
}
