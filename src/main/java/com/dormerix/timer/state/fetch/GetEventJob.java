/*
 * Fetches one event by id from the server and wraps it in a UIEvent, as one job of a fetch
 * request. execute() starts the asynchronous call with the saved device code and token and returns
 * the job without waiting. The callback resolves the job with the event, or rejects it on a
 * failure.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class GetEventJob extends RequestJob<AppStateFetchRequest, UIEvent> {
  private final long eventId;

  public GetEventJob(AppStateFetchRequest request, long eventId) {
    super("event", request);
    this.eventId = eventId;
  }

  @Override
  public GetEventJob execute() {
    try {
      API.instance.dormerixApiEventApiGetEventAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          this.eventId,
          new ApiCallback<EventSchema>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              // A failed event fetch rejects the job; the message names the id that was asked for.
              sendMessage("Error! Could not get event <internal id " + eventId + ">!");
              reject();
            }

            @Override
            public void onSuccess(
                EventSchema result,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              UIEvent event = new UIEvent(result);
              sendMessage("Got event " + event);
              resolve(new RequestJobResult<UIEvent>(true, event));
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
              // Download progress in percent, e.g. 750 of 1000 bytes gives 75; skipped when the
              // length is zero or negative.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      t.printStackTrace();
      // An exception while starting the call rejects the job at once.
      this.reject();
    }

    return this;
  }
}
