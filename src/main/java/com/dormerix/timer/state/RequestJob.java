/*
 * Chains the steps of a request as a singly linked list joined through next. timeAndExecute
 * records the start time and calls execute. The subclass later calls either resolve or reject.
 * resolve marks the job done, logs its duration, runs onDone, asks the request to rebroadcast
 * progress, and starts the next job unless the request is cancelled. reject hands the failure to
 * the request and starts nothing further. setProgress updates this job's own share and
 * rebroadcasts, and getAllProgress averages that share over the rest of the chain.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

/**
 * One step of a request. A job resolves (its onDone runs, then the next job starts) or rejects (the request fails).
 */
public abstract class RequestJob<C extends SyncRequestContext, R> {
    protected final String name;
    protected final C request;
    private RequestJob<C, ?> next;
    private Callback<RequestJobResult<R>> onDone;
    private boolean done = false;
    private float progress = 0;
    private long startMS;

    public RequestJob(String name, C request) {
        this.name = name;
        this.request = request;
    }

    public abstract RequestJob<C, R> execute();

    public void timeAndExecute() {
        startMS = System.currentTimeMillis();
        execute();
    }

    public void next(RequestJob<C, ?> next) {
        this.next = next;
    }

    public void setOnDone(Callback<RequestJobResult<R>> onDone) {
        this.onDone = onDone;
    }

    protected void resolve(RequestJobResult<R> result) {
        done = true;
        Logger.log("RequestJob", "Done " + name + " in " + (System.currentTimeMillis() - startMS) + "ms");
        if (onDone != null) {
            onDone.call(result);
        }
        // Runs after done is set, so the rebroadcast already counts this job as 100.
        request.recalculateBroadcastProgress();
        // A cancelled request stops the chain here, even though this job itself resolved.
        if (next != null && !request.isCancelled()) {
            next.timeAndExecute();
        }
    }

    protected void reject() {
        Logger.log("RequestJob", "Failed " + name);
        request.handleFailed();
    }

    protected void sendMessage(String message) {
        request.sendMessage(message);
    }

    protected void setProgress(float progress) {
        this.progress = progress;
        request.recalculateBroadcastProgress();
    }

    public boolean isDone() {
        return done;
    }

    /**
     * The mean progress of this job and the jobs after it.
     */
    public float getAllProgress() {
        float sum = 0;
        int count = 0;
        // A done job counts as 100 whatever its last progress was. Example: three jobs, the first
        // done, the second at 50 and the third at 0, give (100 + 50 + 0) / 3 = 50. The loop always
        // includes this job, so count is at least 1.
        for (RequestJob<C, ?> job = this; job != null; job = job.next) {
            sum += job.isDone() ? 100f : job.progress;
            count++;
        }
        return sum / count;
    }
}
