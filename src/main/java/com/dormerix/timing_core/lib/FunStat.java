/*
 * One titled statistic whose value is held as text.
 */
package com.dormerix.timing_core.lib;

public class FunStat {
    public final String title;
    public final String value;

    public FunStat(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
