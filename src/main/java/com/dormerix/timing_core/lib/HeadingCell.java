/*
 * A heading's text plus the column type that sorting matches on.
 */
package com.dormerix.timing_core.lib;

public class HeadingCell {
    public String content;
    public ColType colType;

    public HeadingCell(String content, ColType colType) {
        this.content = content;
        this.colType = colType;
    }
}
