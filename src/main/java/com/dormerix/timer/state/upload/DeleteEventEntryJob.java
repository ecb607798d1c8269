/*
 * Deletes one event entry on the server by its id and reports the result through the job. execute
 * sends the request with GlobalState's device code and token and returns before the reply. On
 * success it posts a message and resolves with the entry. On failure it posts a warning and
 * resolves unsuccessfully with null. Nothing in the app state is changed here; the resolved entry
 * is left for whatever consumes the result.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {

    /**
     * The entry to delete; its id is sent, and its readable form appears in the messages.
     */
    UIEventEntry entry;

    public DeleteEventEntryJob(AppStateUploadRequest request, UIEventEntry entry) {
        super("entry", request);
        this.entry = entry;
    }

    @Override
    public DeleteEventEntryJob execute() {
        try {
            API.instance.dormerixApiEntryApiDeleteEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    entry.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            DeleteEventEntryJob.this.sendMessage("Warning: Failed to delete entry " + entry.toReadable(request.state) + "!");
                            // Resolves instead of rejecting; the false flag and null value are all
                            // that mark the failed delete.
                            DeleteEventEntryJob.this.resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            DeleteEventEntryJob.this.sendMessage("Deleted entry " + entry.toReadable(request.state));
                            // The reply has no body (Void), so success is known only from reaching
                            // this callback, and the deleted entry is returned as the value.
                            DeleteEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, entry));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage: 50 of 200 bytes written gives 25.0.
                            DeleteEventEntryJob.this.setProgress((float)bytesWritten / contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    }
            );
        }
        catch (Throwable t) {
            // Reached only when starting the call throws; failures reported by the server arrive
            // in onFailure.
            t.printStackTrace();
            this.reject();
        }
        // The job is returned before the delete finishes.
        return this;
    }
}
