/*
 * Uploads one locally created run result and then moves every reference from its local id to the
 * server id. Those references are the state's run results, penalties tied to the run, and the run
 * results and penalties inside pending AppEvents. execute sends the create payload with
 * GlobalState's device code and token and returns at once. The callback does the rewriting before
 * it resolves. A failed save posts a warning and resolves unsuccessfully with null, and only an
 * exception while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {

    /**
     * The run result being saved; its id drives the matching after the reply, and it is resolved
     * as the value.
     */
    UIRunResult runResult;

    public AddRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public AddRunResultJob execute() {
        try {
            API.instance.dormerixApiRunResultApiCreateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.toCreate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            AddRunResultJob.this.sendMessage("Warning: Failed to save run result " + runResult.toReadable(request.state) + "!");
                            // Resolving with false and null, instead of rejecting, leaves all
                            // run-result references in the state unchanged.
                            AddRunResultJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // updateLocal receives the run result's current id first, and every
                            // check below compares state ids with savedId through equals.
                            ID savedId = new ID(result.getId());
                            savedId.updateLocal(runResult.getId());
                            AddRunResultJob.this.sendMessage("Uploaded run result " + runResult.toReadable(request.state));

                            // Give the local run results their server id, and point penalties and pending events at it.
                            for (UIRunResult r : AddRunResultJob.this.request.state.runResults) {
                                updateRunId(savedId, r);
                            }
                            for (UIPenalty p : AddRunResultJob.this.request.state.penalties) {
                                updatePenaltyRunId(savedId, p);
                            }
                            // In pending events, both the event's run result and its penalty's run
                            // link are checked; event entries are not touched here.
                            for (AppEvent ae : AddRunResultJob.this.request.state.getUnsavedDataEvents()) {
                                if (ae.uiRunResult != null) {
                                    updateRunId(savedId, ae.uiRunResult);
                                }
                                if (ae.uiPenalty != null) {
                                    updatePenaltyRunId(savedId, ae.uiPenalty);
                                }
                            }

                            // Resolved only after all rewrites, so the result is delivered with
                            // ids already updated.
                            AddRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(true, runResult));
                        }

                        // Replaces the run result's ID with savedId when it matches, rather than
                        // copying the number into the old object.
                        private void updateRunId(ID savedId, UIRunResult r) {
                            if (savedId.equals(r.getId())) {
                                r.setId(savedId);
                            }
                        }

                        // A penalty refers to its run through getRunResultId; each match is
                        // pointed at the same savedId instance.
                        private void updatePenaltyRunId(ID savedId, UIPenalty p) {
                            if (savedId.equals(p.getRunResultId())) {
                                p.setRunResultId(savedId);
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 250 of 1000 bytes written gives
                            // 25.0.
                            AddRunResultJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Reached only when starting the call throws; the job is rejected and nothing is
            // rewritten.
            t.printStackTrace();
            this.reject();
        }
        // Returns right away; the callback settles the job once the server replies.
        return this;
    }
}
