/*
 * Uploads one locally created penalty. When the server replies, the penalty's local id is swapped
 * for the server id in the state's penalty list and in pending AppEvents. execute sends the create
 * payload with GlobalState's device code and token and returns before the reply. A failed save
 * posts a warning and resolves unsuccessfully with a null value. Only an exception while starting
 * the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {

    /**
     * The penalty being saved; its id is matched after the reply, and it is resolved as the value.
     */
    UIPenalty penalty;

    public AddPenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public AddPenaltyJob execute() {
        try {
            API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    penalty.toCreate(),
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            AddPenaltyJob.this.sendMessage("Warning: Failed to save penalty " + penalty.toReadable(request.state) + "!");
                            // Resolving with false and null leaves every penalty id in the state
                            // as it was.
                            AddPenaltyJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // updateLocal is given the penalty's current id before the loops, and
                            // every check below compares against savedId with equals.
                            ID savedId = new ID(result.getId());
                            savedId.updateLocal(penalty.getId());
                            AddPenaltyJob.this.sendMessage("Uploaded penalty " + penalty.toReadable(request.state));

                            // Give the local penalties and pending events the server id.
                            for (UIPenalty p : AddPenaltyJob.this.request.state.penalties) {
                                updatePenaltyId(savedId, p);
                            }
                            // Only the penalty carried by each pending event is checked; entries
                            // and run results in events are left as they are.
                            for (AppEvent ae : AddPenaltyJob.this.request.state.getUnsavedDataEvents()) {
                                if (ae.uiPenalty != null) {
                                    updatePenaltyId(savedId, ae.uiPenalty);
                                }
                            }

                            AddPenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(true, penalty));
                        }

                        // Swaps the penalty's ID for savedId rather than writing the number into
                        // the old object as the entry upload does, so references held elsewhere to
                        // the old ID object keep their old value.
                        private void updatePenaltyId(ID savedId, UIPenalty p) {
                            if (savedId.equals(p.getId())) {
                                p.setId(savedId);
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 600 of 2400 bytes written gives
                            // 25.0.
                            AddPenaltyJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Reached only if starting the call throws; the job is rejected without any id
            // changes.
            t.printStackTrace();
            this.reject();
        }
        // Returns before the server replies; the callback settles the job.
        return this;
    }
}
