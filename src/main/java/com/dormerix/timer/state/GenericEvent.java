package com.dormerix.timer.state;

/**
 * An entry for the event log that is not an AppEvent.
 */
public class GenericEvent {
    public final String type;
    public final Object data;

    public GenericEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }
}
