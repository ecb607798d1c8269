/*
 * Holds one start or finish reading from a timing source, with optional remote and event ids, and
 * records which run result it was applied to so the manager can later undo exactly that change.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;

public class TimingEvent {
    public enum TimingEventType {
        START,
        FINISH
    }
    public final Long remoteId;
    public final Integer ms;
    public final Long eventId;
    public final TimingEventType type;
    public UIRunResult appliedToRunResult;
    /**
     * Builds a finish reading carrying only a time; the remote id and event id stay null.
     */
    public TimingEvent(Integer ms) {
        this.remoteId = null;
        this.ms = ms;
        this.eventId = null;
        this.type = TimingEventType.FINISH;
    }
    public TimingEvent(Long remoteId, Integer ms, Long eventId, TimingEventType type) {
        this.remoteId = remoteId;
        this.ms = ms;
        this.eventId = eventId;
        this.type = type;
    }

    public String toReadable() {
        String s = "";
        switch (type) {
            case START:
                s += "Start";
                break;
            case FINISH:
                s += "Finish";
                s += " " + Durations.humanReadableFormat(ms, Durations.Format.SingleNumber);
                break;
        }
        return s;
    }

    public static long createLocalId() {
        // The counter is decremented before it is returned, so successive calls give -2, -3, -4
        // and so on, all negative.
        idCounter = idCounter-1;
        return idCounter;
    }

    private static transient long idCounter = -1;

}
