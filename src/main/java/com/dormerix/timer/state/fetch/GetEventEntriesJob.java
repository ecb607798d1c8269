/*
 * Fetches all entries of the request's event from the server and turns each entry schema into a
 * UIEventEntry, as one job of a fetch request. The call is asynchronous: execute() returns the job
 * without waiting. The callback later resolves it with the list, or rejects it on a server
 * failure, sending progress and messages as it goes.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEventEntriesJob
    extends RequestJob<AppStateFetchRequest, List<UIEventEntry>> {
  public GetEventEntriesJob(AppStateFetchRequest request) {
    super("entries", request);
  }

  @Override
  public GetEventEntriesJob execute() {
    try {
      // The event id is read from the request's state when execute() runs, as are the device code
      // and token from GlobalState.
      API.instance.dormerixApiEntryApiGetEventEntriesAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          request.state.eventId,
          new ApiCallback<List<GetEventEntrySchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              sendMessage("Error! Could not get event entries!");
              // Unlike the vehicles job, a failed entries fetch rejects the job rather than
              // resolving with an unsuccessful result.
              reject();
            }

            @Override
            public void onSuccess(
                List<GetEventEntrySchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {

              List<UIEventEntry> result =
                  new ArrayList<UIEventEntry>(schemas.size());
              for (GetEventEntrySchema schema : schemas) {
                result.add(new UIEventEntry(schema));
              }
              sendMessage(
                  String.format(
                      "Done getting entries (%s)...",
                      schemas.size()));
              resolve(new RequestJobResult<List<UIEventEntry>>(true, result));
            }

            @Override
            public void onUploadProgress(
                long bytesWritten,
                long contentLength,
                boolean done) {}

            @Override
            public void onDownloadProgress(
                long bytesRead,
                long contentLength,
                boolean done) {
              // Same percentage as the other fetch jobs: 300 of 1200 bytes gives 25; zero or
              // negative lengths are skipped.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      t.printStackTrace();
      this.reject();
    }
    return this;
  }
}
