/*
 * Sends an edited run result to the server as an asynchronous update and reports the outcome
 * through the RequestJob base. execute() starts the call and returns at once. The API callback
 * later sends a status message and resolves the job, either with success and the run result or
 * with failure and null. Upload progress is forwarded as a percentage. If the call cannot even be
 * started, the job is rejected instead.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {

    UIRunResult runResult;

    public EditRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public EditRunResultJob execute() {
        try {
            // The device code and token come from the shared GlobalState at call time, and
            // runResult.toUpdate() supplies the update payload for the run's id.
            API.instance.dormerixApiRunResultApiUpdateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.getId().id,
                    runResult.toUpdate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            EditRunResultJob.this.sendMessage("Warning: Failed to update run result " + runResult.toReadable(request.state) + "!");
                            // Resolving with false and null marks the job unsuccessful without
                            // rejecting it; reject() is left for failures to start the request.
                            EditRunResultJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            EditRunResultJob.this.sendMessage("Updated run result " + runResult.toReadable(request.state));
                            EditRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(true, runResult));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Casting to float before dividing avoids integer division of the two
                            // longs; e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
                            EditRunResultJob.this.setProgress((float)bytesWritten / contentLength * 100f);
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
            // Any throwable raised while starting the request, such as from getId() or toUpdate(),
            // ends the job through reject().
            this.reject();
        }
        // Returns the job itself so a caller can keep using it right after starting it.
        return this;
    }
}
