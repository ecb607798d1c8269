/*
 * Deletes one penalty on the server by its id and reports the result through the job. execute
 * sends the request with GlobalState's device code and token and returns before the reply arrives.
 * On success it posts a message and resolves with the penalty; on failure it posts a warning and
 * resolves unsuccessfully with null. The app state is not modified here, so the resolved penalty
 * is the only signal of which one was removed.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeletePenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {

    /**
     * The penalty to delete; its id is sent, and its readable form appears in the messages.
     */
    UIPenalty penalty;

    public DeletePenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public DeletePenaltyJob execute() {
        try {
            API.instance.dormerixApiPenaltyApiDeletePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    penalty.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            DeletePenaltyJob.this.sendMessage("Warning: Failed to delete penalty " + penalty.toReadable(request.state) + "!");
                            // A failed delete resolves with false and null rather than rejecting
                            // the job.
                            DeletePenaltyJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            DeletePenaltyJob.this.sendMessage("Deleted penalty " + penalty.toReadable(request.state));
                            // The Void reply carries no data; reaching this callback is the
                            // success signal, and the penalty is returned as the value.
                            DeletePenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(true, penalty));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 100 of 400 bytes written gives
                            // 25.0.
                            DeletePenaltyJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            t.printStackTrace();
            // Rejects only when starting the call throws; a failed request is handled in
            // onFailure.
            this.reject();
        }
        // Returns at once; the callback settles the job later.
        return this;
    }
}
