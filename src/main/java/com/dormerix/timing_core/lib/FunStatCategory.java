/*
 * A titled group of FunStat items; the list given to the constructor is stored as is.
 */
package com.dormerix.timing_core.lib;

import java.util.List;

public class FunStatCategory {
    public final String title;
    public final List<FunStat> stats;

    public FunStatCategory(String title, List<FunStat> stats) {
        this.title = title;
        this.stats = stats;
    }
}
