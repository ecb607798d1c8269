/*
 * Accumulates a run's penalty milliseconds, cone count, DNF flag and optional DNF replacement
 * time.
 */
package com.dormerix.timing_core.lib;

public class PenaltySummary {
    public boolean dnf = false;
    public int ms = 0;
    public int cones = 0;
    public Integer override_ms = null; // only for dnf.
}
