/*
 * Tests how Dates converts between LocalDateTime values and the server's ISO text in UTC with
 * milliseconds, including other offsets and the default time zone.
 */
package com.dormerix.timer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DatesTest {

    /**
     * A fixed moment with 123 ms, so any loss of milliseconds shows up.
     */
    private static final LocalDateTime UTC = LocalDateTime.of(2026, 6, 1, 23, 3, 22, 123_000_000);

    @Test
    void serverFormatIsUtcWithMilliseconds() {
        assertEquals("2026-06-01T23:03:22.123Z", Dates.formatAsServerFormat(UTC));
        assertEquals("2026-06-01T23:03:22.000Z", Dates.formatAsServerFormat(UTC.withNano(0)));
    }

    // Phone start/finish times are subtracted, so milliseconds must survive; other offsets are read too
    @Test
    void serverToMsKeepsMillisecondsAndOffsets() {
        long finish = Dates.serverToMS(Dates.formatAsServerFormat(UTC));
        assertEquals(Instant.parse("2026-06-01T23:03:22.123Z").toEpochMilli(), finish);
        // minusNanos(1_234_000_000) is 1.234 s earlier, so the two parsed times differ by 1234 ms.
        assertEquals(1234, finish - Dates.serverToMS(Dates.formatAsServerFormat(UTC.minusNanos(1_234_000_000))));
        // 19:03 at -04:00 is 23:03 UTC, the same instant.
        assertEquals(finish, Dates.serverToMS("2026-06-01T19:03:22.123-04:00"));
    }

    @Test
    void localTimesConvertToUtcAndBack() {
        // The default zone is saved and restored in finally, so other tests keep their zone.
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // New York is UTC-4 in June, so 19:03:22.123 local becomes 23:03:22.123Z.
            LocalDateTime local = UTC.minusHours(4);
            String server = Dates.formatForServer(local);
            assertEquals("2026-06-01T23:03:22.123Z", server);
            assertEquals(local, Dates.serverToLocal(server));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
