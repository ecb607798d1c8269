package com.dormerix.timer.state;

/**
 * A request that runs a chain of RequestJobs.
 */
public interface SyncRequestContext {
    void handleFailed();

    void recalculateBroadcastProgress();

    void sendMessage(String message);

    boolean isCancelled();
}
