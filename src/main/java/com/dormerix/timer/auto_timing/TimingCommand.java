/*
 * Pairs a command kind with an optional timing event; the one-argument constructor leaves the
 * event null, so any handler reading timingEvent must allow for null.
 */
package com.dormerix.timer.auto_timing;

public class TimingCommand {
    public enum CommandType {
        IGNORE_PREV_START,
        IGNORE_PREV_FINISH,
        MANUAL_START,
        MANUAL_FINISH
    }

    public final CommandType type;
    public final TimingEvent timingEvent;

    public TimingCommand(CommandType type) {
        this.type = type;
        this.timingEvent = null;
    }

    public TimingCommand(CommandType type, TimingEvent timingEvent) {
        this.type = type;
        this.timingEvent = timingEvent;
    }
}
