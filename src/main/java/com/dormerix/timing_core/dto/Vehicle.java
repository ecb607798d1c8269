/*
 * Holds a vehicle's details, with public fields like the other DTOs, and builds a one-line
 * description from them.
 */
package com.dormerix.timing_core.dto;

import java.util.StringJoiner;

public class Vehicle {
    public ID id;
    public String color;
    public ID competitor_id;
    public int year;
    public String make;
    public String model;
    public int number;

    /** e.g. "Red 2004 Mazda Miata"; empty parts are left out. */
    public String getReadable() {
        StringJoiner sj = new StringJoiner(" ");
        // A year of zero or below counts as unset. Null or empty color, make and model are
        // dropped, so a vehicle with no parts gives an empty string.
        for (String part : new String[] { color, year > 0 ? String.valueOf(year) : null, make, model }) {
            if (part != null && !part.isEmpty()) {
                sj.add(part);
            }
        }
        return sj.toString();
    }
}
