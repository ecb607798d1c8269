package com.dormerix.timer.state;

/**
 * Observer of a fetch or upload request. Progress is 0..100.
 */
public interface AppRequestCallback {
    void failed();

    void success();

    default void setProgress(float progress) {
    }

    default void sendMessage(String message) {
    }
}
