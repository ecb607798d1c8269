/*
 * Pings the server asynchronously and maps the outcome to a ServerStatus. A successful ping gives
 * AVAILABLE; an API failure, or an ApiException thrown while starting the call, gives
 * NOT_AVAILABLE. done stores the result in the shared volatile status field before passing it to
 * the callback, so other threads read the latest outcome. status stays UNKNOWN until the first
 * check finishes.
 */
package com.dormerix.timer.state;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;

import java.util.List;
import java.util.Map;

/**
 * Asks the server whether it answers; the callback runs on a background thread.
 */
public class ServerAvailableChecker {
    public static volatile ServerStatus status = ServerStatus.UNKNOWN;

    public static void checkIsServerAvailable(Callback<ServerStatus> cb) {
        try {
            API.instance.dormerixApiStatusApiPingAsync(new ApiCallback<Void>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    done(ServerStatus.NOT_AVAILABLE, cb);
                }

                @Override
                public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                    done(ServerStatus.AVAILABLE, cb);
                }

                // The ping has no body worth tracking, so both progress hooks do nothing.
                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // Here the call could not even be started, so the callback runs synchronously on the
            // caller's thread rather than on a background thread.
            done(ServerStatus.NOT_AVAILABLE, cb);
        }
    }

    private static void done(ServerStatus newStatus, Callback<ServerStatus> cb) {
        status = newStatus;
        cb.call(newStatus);
    }

    public enum ServerStatus {
        UNKNOWN,
        AVAILABLE,
        NOT_AVAILABLE
    }
}
