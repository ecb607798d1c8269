/*
 * Tests Durations.humanReadableFormat in each Format, and that ParsedTime reads every formatted
 * result back to the same milliseconds.
 */
package com.dormerix.timer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.ui.Durations.Format;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void singleNumberIsSecondsWithoutTrailingZeros() {
        // 850 ms is 0.85 s; 65000 ms prints as "65" with no decimals at all.
        assertEquals("0.85", Durations.humanReadableFormat(850, Format.SingleNumber));
        assertEquals("65", Durations.humanReadableFormat(65000, Format.SingleNumber));
    }

    @Test
    void hmsDropsLeadingZeroUnitsOnly() {
        assertEquals("2s", Durations.humanReadableFormat(2000, Format.HMS));
        assertEquals("1m 5.5s", Durations.humanReadableFormat(65500, Format.HMS));
        // Zero units after the first nonzero one are kept, as "0m 0s" shows.
        assertEquals("1h 0m 0s", Durations.humanReadableFormat(3600000, Format.HMS));
        assertEquals("", Durations.humanReadableFormat(null, Format.HMS));
    }

    // The raw time column shows SingleNumber and reads the edit back with ParsedTime
    @Test
    void everyFormatParsesBackToTheSameTime() {
        // The values cover zero, under a second, minutes and hours: 3723456 ms is 1h 2m 3.456s.
        for (int ms : new int[] {0, 850, 65123, 3723456}) {
            for (Format format : Format.values()) {
                String text = Durations.humanReadableFormat(ms, format);
                assertEquals(ms, new ParsedTime(text).parse().getTimeMS(), text);
            }
        }
    }
}
