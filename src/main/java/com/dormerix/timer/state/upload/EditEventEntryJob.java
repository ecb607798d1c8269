/*
 * Sends the current values of an existing event entry to the server as an update, addressed by the
 * entry's id. execute passes GlobalState's device code and token and returns before the reply. On
 * success it posts a message and resolves with the local entry. On failure it posts a warning and
 * resolves unsuccessfully with null. Only an exception while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {

    /**
     * The entry to update; its id chooses the server record, and its values form the request body.
     */
    UIEventEntry entry;

    public EditEventEntryJob(AppStateUploadRequest request, UIEventEntry entry) {
        super("entry", request);
        this.entry = entry;
    }

    @Override
    public EditEventEntryJob execute() {
        try {
            API.instance.dormerixApiEntryApiUpdateEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    entry.getId().id,
                    entry.toUpdate(),
                    new ApiCallback<GetEventEntrySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            EditEventEntryJob.this.sendMessage("Warning: Failed to update entry " + entry.toReadable(request.state) + "!");
                            // Resolves with false and null rather than rejecting; the local entry
                            // keeps its edited values either way.
                            EditEventEntryJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The returned GetEventEntrySchema is not read, so no server-side
                            // change to the entry is copied back into the local object.
                            EditEventEntryJob.this.sendMessage("Updated entry " + entry.toReadable(request.state));
                            EditEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, entry));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 200 of 800 bytes written gives
                            // 25.0.
                            EditEventEntryJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Reached only when starting the call throws; server-side failures arrive in
            // onFailure.
            t.printStackTrace();
            this.reject();
        }
        // Returns at once; the update result arrives through the callback.
        return this;
    }
}
