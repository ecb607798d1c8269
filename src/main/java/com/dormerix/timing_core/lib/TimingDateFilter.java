package com.dormerix.timing_core.lib;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/** One local day; all fields null means every day. Field names match the day options HTMLRenderer writes as JSON. */
public class TimingDateFilter {
    public Integer filterYear;
    public Integer filterMonth;
    public Integer filterDay;

    /** @param when a server date string, ISO-8601 with offset, e.g. 2026-06-01T23:03:22.123Z */
    public boolean matches(String when) {
        if (isAllDays()) {
            return true;
        }
        return when != null && LocalDate.of(filterYear, filterMonth, filterDay).equals(localDate(when));
    }

    boolean isAllDays() {
        return filterYear == null && filterMonth == null && filterDay == null;
    }

    static LocalDate localDate(String when) {
        return OffsetDateTime.parse(when).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    static TimingDateFilter of(LocalDate day) {
        TimingDateFilter filter = new TimingDateFilter();
        filter.filterYear = day.getYear();
        filter.filterMonth = day.getMonthValue();
        filter.filterDay = day.getDayOfMonth();
        return filter;
    }
}
