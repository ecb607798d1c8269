/*
 * One table cell: display content, optional sort keys, layout and colour hints, the run result it
 * came from and extra info lines. The content and sortable setters return the cell so calls can be
 * chained, and Row.getComparator orders cells through compareTo.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;

public class Cell {
    public String content;
    /** numeric sort value (times in ms, places); when null the cell sorts by sortableString, then content. */
    public Integer sortableValue;
    public String sortableString;
    public int colspan;
    public String background;
    public String color;
    public RunResult runResult;
    public List<String> info;

    public Cell content(String content) {
        this.content = content;
        return this;
    }

    public Cell sortable(String value) {
        this.sortableString = value;
        return this;
    }

    public Cell sortable(Integer value) {
        this.sortableValue = value;
        return this;
    }

    public void colspan(int colspan) {
        this.colspan = colspan;
    }

    public void addInfo(String text) {
        if (info == null) {
            // The list is created on first use with room for one entry, so cells without info keep
            // a null list.
            info = new ArrayList<>(1);
        }
        info.add(text);
    }

    /** Numbers before text; a cell without a value sorts after one with a value. */
    public int compareTo(Cell other) {
        if (sortableValue != null || other.sortableValue != null) {
            if (sortableValue == null || other.sortableValue == null) {
                // When only one side has a number, that side comes first; for example, 5000
                // against null gives -1.
                return sortableValue == null ? 1 : -1;
            }
            return Integer.compare(sortableValue, other.sortableValue);
        }
        // With no sort string, content is used instead. Null text sorts last, and case is ignored,
        // so "abc" equals "ABC".
        String a = sortableString != null ? sortableString : content;
        String b = other.sortableString != null ? other.sortableString : other.content;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
