/*
 * Sends the current values of an existing penalty to the server as an update, addressed by the
 * penalty's id. execute passes GlobalState's device code and token and returns before the reply.
 * On success it posts a message and resolves with the local penalty. On failure it posts a warning
 * and resolves unsuccessfully with null. Only an exception while starting the call rejects the
 * job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {

    /**
     * The penalty to update; its id picks the server record, and toUpdate supplies the body.
     */
    UIPenalty penalty;

    public EditPenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public EditPenaltyJob execute() {
        try {
            API.instance.dormerixApiPenaltyApiUpdatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    penalty.getId().id,
                    penalty.toUpdate(),
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            EditPenaltyJob.this.sendMessage("Warning: Failed to update penalty " + penalty.toReadable(request.state) + "!");
                            // A failed update resolves with false and null rather than rejecting,
                            // leaving the local penalty unchanged.
                            EditPenaltyJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The returned GetPenaltySchema is ignored; the local penalty is
                            // resolved as it is, without server values merged back in.
                            EditPenaltyJob.this.sendMessage("Updated penalty " + penalty.toReadable(request.state));
                            EditPenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(true, penalty));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 400 of 1600 bytes written gives
                            // 25.0.
                            EditPenaltyJob.this.setProgress((float)bytesWritten / contentLength * 100f);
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
            // Rejects only when starting the call throws; a failed request reports through
            // onFailure.
            this.reject();
        }
        // Returns before the reply; the callback settles the job.
        return this;
    }
}
