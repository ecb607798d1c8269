/*
 * Fans each published value out to every subscribed callback, in subscription order, synchronously
 * on the thread that calls publish. The copy-on-write list lets a callback subscribe or
 * unsubscribe during a publish without breaking the loop, and such a change applies from the next
 * publish on.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each published value to the subscribers, on the publisher's thread.
 */
public class EventBus<T> {
    private final List<Callback<T>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Callback<T> callback) {
        subscribers.add(callback);
    }

    public void unsubscribe(Callback<T> callback) {
        subscribers.remove(callback);
    }

    public void publish(T value) {
        for (Callback<T> callback : subscribers) {
            callback.call(value);
        }
    }

    public void clear() {
        subscribers.clear();
    }
}
