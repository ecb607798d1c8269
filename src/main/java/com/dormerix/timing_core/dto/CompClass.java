/*
 * Holds a competition class; its readable label prefers the short name and falls back to the full
 * name.
 */
package com.dormerix.timing_core.dto;

public class CompClass {
    public long id;
    public String name_short;
    public String name;

    public String getReadable() {
        return name_short != null ? name_short : name;
    }
}
