package com.dormerix.timer.ui;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Server dates are ISO-8601 strings in UTC with milliseconds, e.g. 2026-06-01T23:03:22.123Z.
 */
public class Dates {

    private static final DateTimeFormatter serverFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    public static final DateTimeFormatter displayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");

    // A local wall clock time, e.g. LocalDateTime.now()
    public static String formatForServer(LocalDateTime local) {
        return formatAsServerFormat(LocalDateTime.ofInstant(local.atZone(ZoneId.systemDefault()).toInstant(), ZoneOffset.UTC));
    }

    // A time that is already in UTC, e.g. LocalDateTime.now(ZoneId.of("UTC"))
    public static String formatAsServerFormat(LocalDateTime utc) {
        return utc.atOffset(ZoneOffset.UTC).format(serverFormatter);
    }

    public static long serverToMS(String server) {
        return OffsetDateTime.parse(server).toInstant().toEpochMilli();
    }

    public static LocalDateTime serverToLocal(String server) {
        return LocalDateTime.ofInstant(OffsetDateTime.parse(server).toInstant(), ZoneId.systemDefault());
    }

    public static String format(LocalDateTime local) {
        return local.format(displayFormatter);
    }
}
