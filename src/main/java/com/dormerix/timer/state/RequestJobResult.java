/*
 * Pairs a success flag with the job's value of type R; this is what a job's onDone callback
 * receives.
 */
package com.dormerix.timer.state;

public class RequestJobResult<R> {
    public final boolean success;
    public final R result;

    public RequestJobResult(boolean success, R result) {
        this.success = success;
        this.result = result;
    }
}
