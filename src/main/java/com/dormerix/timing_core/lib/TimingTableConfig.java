package com.dormerix.timing_core.lib;

import java.util.List;

public class TimingTableConfig {
    public boolean doSorting = true;
    /** null means the default sort (by class, then place); empty means no sorting. */
    public List<SortConfig> sorts;
    public boolean showVehicle;
    public boolean showPlace;
    public boolean showPlaceDiff;
    public boolean showOverallPlace;
    public boolean showOverallDiff;
    /** null: all days. */
    public TimingDateFilter dateFilter;
    public boolean setupPreReqsForFunStats;
    public boolean populateRunResultSummariesByID;
    public String useModifierType;
    public boolean showRawScoreValues;
    public boolean ignoreNoTime;
    public boolean mobileMode;
    /** one table per day, unless a day is chosen in dateFilter. */
    public boolean shouldScoreByDay;
    public String fastestTimeBackgroundColor;
    public String fastestTimeTextColor;
}
