/*
 * Tests ParsedTime's reading of typed times in plain seconds, with units or with colon separators,
 * its rejection of malformed text, and its DNF and HMS output.
 */
package com.dormerix.timer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParsedTimeTest {

    private static ParsedTime parse(String input) {
        return new ParsedTime(input).parse();
    }

    @Test
    void readsPlainSecondsUnitsAndSeparators() {
        assertEquals(65123, parse("65.123").getTimeMS());
        assertEquals(90000, parse("1m30s").getTimeMS());
        assertEquals(3723456, parse("1h 2m 3.456s").getTimeMS());
        // 1 minute and 5.5 s make 65500 ms.
        assertEquals(65500, parse("1:05.5").getTimeMS());     // one separator: m:s
        // 1 h, 2 min and 3 s are 3723 s, so 3723000 ms.
        assertEquals(3723000, parse("1:02:03").getTimeMS());  // two: h:m:s
    }

    @Test
    void rejectsTooManySeparatorsAndNumbersWithoutUnit() {
        assertFalse(parse("1:2:3:4").isValid());
        // Two bare numbers with no unit between them cannot be read.
        assertFalse(parse("12 34").isValid());
        assertFalse(parse("1.2.3").isValid()); // two dots in one number
        assertFalse(parse(".").isValid());
        assertEquals("Invalid time!", parse("1:2:3:4").humanize(List.of()));
    }

    @Test
    void emptyOrDnfIsADnfWithoutTime() {
        // Empty text and "dnf" both give a null time, shown as DNF.
        for (String input : new String[] {"", "dnf"}) {
            ParsedTime time = parse(input);
            assertNull(time.getTimeMS());
            assertEquals("DNF", time.humanize(List.of()));
        }
    }

    @Test
    void humanizesInHms() {
        // 90 s is read as seconds and shown as 1m 30s.
        assertEquals("1m 30s", parse("90").humanize(List.of()));
    }
}
