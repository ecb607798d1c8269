/*
 * Deletes one run result on the server by its id and reports the result through the job. execute
 * sends the request with GlobalState's device code and token and returns before the reply. On
 * success it posts a message and resolves with the run result; on failure it posts a warning and
 * resolves unsuccessfully with null. No state lists or pending events are touched, and penalties
 * that point at this run keep their run-result id.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {

    /**
     * The run result to delete; its id is sent, and its readable form appears in the messages.
     */
    UIRunResult runResult;

    public DeleteRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public DeleteRunResultJob execute() {
        try {
            API.instance.dormerixApiRunResultApiDeleteRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            DeleteRunResultJob.this.sendMessage("Warning: Failed to delete run result " + runResult.toReadable(request.state) + "!");
                            // Resolves with false and null instead of rejecting, so a failed
                            // delete counts as a warning.
                            DeleteRunResultJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            DeleteRunResultJob.this.sendMessage("Deleted run result " + runResult.toReadable(request.state));
                            // With a Void reply, reaching this callback is the only sign of
                            // success; the run result is returned as the value.
                            DeleteRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(true, runResult));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 150 of 600 bytes written gives
                            // 25.0.
                            DeleteRunResultJob.this.setProgress((float)bytesWritten / contentLength * 100f);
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
            // Reached only if starting the call throws; the job is rejected.
            this.reject();
        }
        // Returns before the server replies.
        return this;
    }
}
