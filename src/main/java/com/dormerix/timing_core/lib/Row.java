package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Row {
    /** null on class divider rows. */
    public Entry entry;
    public List<Cell> cells = new ArrayList<>();
    public Cell placeClassCell;
    public Cell placeOverallCell;
    public Cell diffCell;
    public Cell diffOverallCell;
    public int total_scorable_time;

    /** Compares rows by each sort in turn, on the first column of that sort's type; sorts without a column are skipped. */
    public static Comparator<Row> getComparator(HeadingRow heading, List<SortConfig> sorts) {
        return (a, b) -> {
            for (SortConfig sort : sorts) {
                for (int i = 0; i < heading.cells.size(); i++) {
                    if (heading.cells.get(i).colType == sort.type) {
                        int result = a.cells.get(i).compareTo(b.cells.get(i));
                        if (result != 0) {
                            return sort.dir == SortDir.DESC ? -result : result;
                        }
                        break;
                    }
                }
            }
            return 0;
        };
    }
}
