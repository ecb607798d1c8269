/*
 * Formats a millisecond count either as hours, minutes and seconds or as plain seconds. Seconds
 * keep up to three decimals, and trailing zeros are stripped.
 */
package com.dormerix.timer.ui;

import java.math.BigDecimal;

public class Durations {

    public enum Format {
        HMS,          // e.g. 1h 2m 3.456s, leading zero units left out
        SingleNumber, // seconds, e.g. 65.123
    }

    public static String humanReadableFormat(Integer ms, Format format) {
        if (ms == null) {
            return "";
        }
        if (format == Format.SingleNumber) {
            return seconds(ms);
        }
        // Example: 3723456 ms gives hours 1 and minutes 2; the remainder 3456 ms becomes "3.456",
        // so the result is "1h 2m 3.456s". 65000 ms gives "1m 5s".
        int hours = ms / (60*60*1000);
        int minutes = ms / (60*1000) % 60;
        String result = "";
        if (hours > 0) {
            result += hours + "h ";
        }
        if (hours > 0 || minutes > 0) {
            result += minutes + "m ";
        }
        return result + seconds(ms % (60*1000)) + "s";
    }

    private static String seconds(int ms) {
        // A scale of 3 turns 65123 into 65.123. toPlainString avoids the exponent form that
        // stripping leaves: 60000 becomes 6E+1 after the strip, which prints as "60".
        return BigDecimal.valueOf(ms, 3).stripTrailingZeros().toPlainString();
    }
}
