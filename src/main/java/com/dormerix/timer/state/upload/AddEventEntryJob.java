/*
 * Uploads one locally created event entry. Once the server answers, the entry's id is replaced by
 * the server id everywhere the app state refers to it. execute sends the unsaved entry with
 * GlobalState's device code and token and returns before the reply arrives. On success the
 * callback rewrites ids in the state's entries, run results and penalties, and in every pending
 * AppEvent, so that later uploads point at the saved entry. A failed save resolves as unsuccessful
 * with a null value, and only an exception while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {

    /**
     * The entry being saved; after the reply, its current id is handed to updateLocal and it
     * becomes the resolved value.
     */
    UIEventEntry entry;

    public AddEventEntryJob(AppStateUploadRequest request, UIEventEntry entry) {
        super("entry", request);
        this.entry = entry;
    }

    @Override
    public AddEventEntryJob execute() {
        try {
            API.instance.dormerixApiEntryApiCreateEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    entry.getUnsavedEntry(),
                    new ApiCallback<GetEventEntrySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            AddEventEntryJob.this.sendMessage("Warning: Failed to save entry " + entry.toReadable(request.state) + "!");
                            // Resolves with false and null instead of rejecting. No id in the
                            // state is touched on this path, so every reference keeps the entry's
                            // local id.
                            AddEventEntryJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // savedId carries the server id. updateLocal receives the entry's
                            // current id before any loop runs, and every loop below then compares
                            // state ids with savedId through equals.
                            ID savedId = new ID(result.getId());
                            savedId.updateLocal(entry.getId());
                            AddEventEntryJob.this.sendMessage("Uploaded entry " + entry.toReadable(request.state));

                            // Give the local entries their server id, and point runs, penalties and pending events at it.
                            for (UIEventEntry e : AddEventEntryJob.this.request.state.entries) {
                                updateEntryId(savedId, e);
                            }
                            for (UIRunResult r : AddEventEntryJob.this.request.state.runResults) {
                                updateRunEntryId(savedId, r);
                            }
                            for (UIPenalty p : AddEventEntryJob.this.request.state.penalties) {
                                updatePenaltyEntryId(savedId, p);
                            }
                            // Pending events are checked apart from the state lists. Each event
                            // may hold an entry, a run result and a penalty, and every non-null
                            // one is passed through the same update.
                            for (AppEvent ae : AddEventEntryJob.this.request.state.getUnsavedDataEvents()) {
                                if (ae.uiEventEntry != null) {
                                    updateEntryId(savedId, ae.uiEventEntry);
                                }
                                if (ae.uiRunResult != null) {
                                    updateRunEntryId(savedId, ae.uiRunResult);
                                }
                                if (ae.uiPenalty != null) {
                                    updatePenaltyEntryId(savedId, ae.uiPenalty);
                                }
                            }

                            // Resolved only after every rewrite has finished, so whatever acts on
                            // the result sees the updated ids.
                            AddEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, entry));
                        }

                        // Copies the server id into the entry's existing ID object rather than
                        // replacing the object, so any other holder of that same ID object sees
                        // the new value too.
                        private void updateEntryId(ID savedId, UIEventEntry e) {
                            if (savedId.equals(e.getId())) {
                                e.getId().id = savedId.id;
                            }
                        }

                        // Run results whose entry id matches are given savedId itself, so every
                        // match receives the same ID instance.
                        private void updateRunEntryId(ID savedId, UIRunResult r) {
                            if (savedId.equals(r.getEntryId())) {
                                r.setEntryId(savedId);
                            }
                        }

                        // Penalties linked to the entry are handed savedId in the same way as run
                        // results.
                        private void updatePenaltyEntryId(ID savedId, UIPenalty p) {
                            if (savedId.equals(p.getEntryId())) {
                                p.setEntryId(savedId);
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 300 of 1200 bytes written gives
                            // 25.0.
                            AddEventEntryJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Reached only when starting the call throws; the job is rejected and no ids change.
            t.printStackTrace();
            this.reject();
        }
        // Returns at once; the upload and the id rewrite happen later, in the callback.
        return this;
    }
}
