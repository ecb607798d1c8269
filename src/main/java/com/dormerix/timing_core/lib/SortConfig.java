/*
 * Pairs a column type with a direction. Row's comparator applies the list of these in order.
 */
package com.dormerix.timing_core.lib;

public class SortConfig {
    public ColType type;
    public SortDir dir;

    public SortConfig(ColType type, SortDir dir) {
        this.type = type;
        this.dir = dir;
    }
}
