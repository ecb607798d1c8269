/*
 * Pairs each event entry with a display label and caches the list of pairs across calls. Entries
 * are sorted by number, and a label that matches the one just before it gets a running count, so
 * repeated labels stay distinct in a choice list.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

public class UIEventEntryWithDisplay {
    public UIEventEntry eventEntry;
    public String display;

    /**
     * Together with entries, a cache shared by all callers; it is reused while the passed state's
     * changeCounter equals the value stored here. Only the counter is compared, not which
     * EventState was passed.
     */
    private static int eventStateChangeCounter = 0;
    private static List<UIEventEntryWithDisplay> entries;

    public UIEventEntryWithDisplay(UIEventEntry eventEntry, String display) {
        this.eventEntry = eventEntry;
        this.display = display;
    }

    public static List<UIEventEntryWithDisplay> getDisplayItems(EventState eventState) {
        if (entries != null && eventStateChangeCounter == eventState.changeCounter) {
            return entries;
        }

        String lastDisplay = "";
        int dupeCount = 0;
        List<UIEventEntryWithDisplay> newEntries = new ArrayList<>(eventState.entries.size());
        for (UIEventEntry e : eventState.getEntriesSortedByNumber()) {
            String display = e.toReadable(eventState);
            // Only adjacent repeats are counted, e.g. three entries showing "Car 5" in a row
            // become "Car 5", "Car 5 (1)", "Car 5 (2)". lastDisplay keeps the unsuffixed text so
            // the next comparison still matches.
            if (display.equals(lastDisplay)) {
                ++dupeCount;
                lastDisplay = display;
                display = String.format("%s (%d)", display, dupeCount);
            } else {
                dupeCount = 0;
                lastDisplay = display;
            }
            newEntries.add(new UIEventEntryWithDisplay(e, display));
        }

        entries = newEntries;
        eventStateChangeCounter = eventState.changeCounter;
        return entries;
    }
}
