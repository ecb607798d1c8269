/*
 * Creates one vehicle on the server for an upload request and reports the outcome through the
 * RequestJob result. execute only starts the asynchronous create call and returns at once; the
 * callback later resolves the job. On success the callback rewrites the vehicle ID wherever it
 * appears in the request's shared state: the vehicle list, the entries and the pending unsaved
 * events. Server-side save failures resolve with a failed result, while an exception thrown while
 * starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddVehicleJob extends RequestJob<AppStateUploadRequest, UIVehicle> {

    /**
     * The local vehicle being uploaded; the callback also reads it, for the failure message and as
     * the ID source for the saved copy.
     */
    UIVehicle vehicle;

    public AddVehicleJob(AppStateUploadRequest request, UIVehicle vehicle) {
        super("vehicle", request);
        this.vehicle = vehicle;
    }

    /**
     * Returns this right after the request is queued, so callers must wait for resolve or reject
     * rather than read a result on return.
     */
    @Override
    public AddVehicleJob execute() {
        try {
            API.instance.dormerixApiVehicleApiCreateVehicleAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    vehicle.toCreate(),
                    new ApiCallback<GetVehicleSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // A failed save is resolved as unsuccessful with a null value, not
                            // rejected, so the surrounding job flow keeps going after the warning.
                            e.printStackTrace();
                            AddVehicleJob.this.sendMessage("Warning: Failed to save vehicle " + vehicle + "!");
                            AddVehicleJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIVehicle savedVehicle = new UIVehicle(result);
                            // Must happen before the loops below, which find local objects only by
                            // comparing their IDs with savedVehicle's ID.
                            savedVehicle.getId().updateLocal(vehicle.getId());
                            AddVehicleJob.this.sendMessage("Uploaded vehicle " + savedVehicle);

                            // Point the local vehicles, entries and pending events at the saved vehicle's ID.
                            for (UIVehicle v : AddVehicleJob.this.request.state.getVehicles()) {
                                // Stops at the first vehicle whose ID matches, so at most one
                                // object in the vehicle list is updated.
                                if (updateVehicleId(savedVehicle, v)) {
                                    break;
                                }
                            }
                            for (UIEventEntry e : AddVehicleJob.this.request.state.entries) {
                                updateEntryVehicleId(savedVehicle, e);
                            }
                            // Other event types are ignored; only entry and vehicle events carry
                            // an object whose vehicle ID can need rewriting.
                            for (AppEvent ae : AddVehicleJob.this.request.state.getUnsavedDataEvents()) {
                                switch (ae.type) {
                                    case AddEntry:
                                    case EditEntry:
                                        updateEntryVehicleId(savedVehicle, ae.uiEventEntry);
                                        break;
                                    case AddVehicle:
                                    case EditVehicle:
                                        updateVehicleId(savedVehicle, ae.uiVehicle);
                                        break;
                                }
                            }

                            AddVehicleJob.this.resolve(new RequestJobResult<UIVehicle>(true, savedVehicle));
                        }

                        private boolean updateVehicleId(UIVehicle savedVehicle, UIVehicle v) {
                            if (savedVehicle.getId().equals(v.getId())) {
                                v.setId(savedVehicle.getId());
                                return true;
                            }
                            return false;
                        }

                        private void updateEntryVehicleId(UIVehicle savedVehicle, UIEventEntry eventEntry) {
                            // Entries with no vehicle ID are skipped, which also keeps equals from
                            // being called on null.
                            if (eventEntry.getVehicleId() != null && (eventEntry.getVehicleId().equals(savedVehicle.getId()))) {
                                eventEntry.setVehicleId(savedVehicle.getId());
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Reports percent as a float, e.g. 512 of 2048 bytes gives
                            // 512/2048*100 = 25.
                            AddVehicleJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Catches anything thrown while starting the request, such as building the create
            // payload, and rejects the job instead of resolving it.
            t.printStackTrace();
            this.reject();
        }
        return this;
    }
}
