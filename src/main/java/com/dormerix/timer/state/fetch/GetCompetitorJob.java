/*
 * Fetches one competitor by its server id through the asynchronous competitor API and resolves the
 * job with a UICompetitor. The device code and token from GlobalState authenticate the call. On
 * success the returned schema is wrapped. Any failure, including a 404, resolves the job with
 * success false and a null result instead of rejecting it. Download progress is reported as a
 * percentage.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class GetCompetitorJob extends RequestJob<AppStateFetchRequest, UICompetitor> {
  /**
   * Server-side id of the competitor to fetch. Its id field is sent in the request and quoted in
   * the messages.
   */
  private final ID id;

  public GetCompetitorJob(AppStateFetchRequest request, ID id) {
    super("competitor", request);
    this.id = id;
  }

  @Override
  public GetCompetitorJob execute() {
    try {

      API.instance.dormerixApiCompetitorApiGetCompetitorAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          this.id.id,
          new ApiCallback<GetCompetitorSchema>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              // A 404 is reported as a missing competitor and any other code as a warning. Both
              // resolve the same way, with false and a null result, which GetCompetitorsJob skips
              // when it collects results.
              e.printStackTrace();
              if (statusCode == 404) {
                sendMessage(
                    "Could not find competitor <internal id "
                        + id.id
                        + ">, continuing.");
                resolve(new RequestJobResult<UICompetitor>(false, null));
              } else {
                sendMessage(
                    "Warning: Failed to get competitor <internal id "
                        + id.id
                        + ">!");
                resolve(new RequestJobResult<UICompetitor>(false, null));
              }
            }

            @Override
            public void onSuccess(
                GetCompetitorSchema result,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              UICompetitor competitor = new UICompetitor(result);
              sendMessage("Got competitor " + competitor.getName());
              resolve(new RequestJobResult<UICompetitor>(true, competitor));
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
              // Progress is updated only when the length is known and positive, which also avoids
              // dividing by zero. For example, 512 of 2048 bytes gives 25%.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      // An exception thrown while starting the call, before any callback runs, rejects the job
      // instead of resolving it.
      t.printStackTrace();
      this.reject();
    }

    // Returns at once. The result arrives later through one of the callbacks.
    return this;
  }
}
