/*
 * Heading cells in column order; index i matches each row's cell i.
 */
package com.dormerix.timing_core.lib;

import java.util.ArrayList;
import java.util.List;

public class HeadingRow {
    public List<HeadingCell> cells = new ArrayList<>();
}
