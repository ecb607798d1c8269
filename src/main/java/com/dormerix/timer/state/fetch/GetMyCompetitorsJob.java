/*
 * Requests the past competitors the API returns for the current device code and token in a single
 * asynchronous call, and resolves with them as UICompetitor objects. The fixed argument 365 is
 * passed to the API unchanged. On failure the job resolves rather than rejects, with success false
 * and an empty list instead of null. Download progress is reported as a percentage.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMyCompetitorsJob
    extends RequestJob<AppStateFetchRequest, List<UICompetitor>> {
  public GetMyCompetitorsJob(AppStateFetchRequest request) {
    super("past competitors", request);
  }

  @Override
  public GetMyCompetitorsJob execute() {
    try {
      // Get past competitors
      API.instance.dormerixApiCompetitorApiGetMyCompetitorsAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          365,
          new ApiCallback<List<GetCompetitorSchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              // Failure resolves with an empty list instead of rejecting, so later steps can carry
              // on without past competitor data.
              e.printStackTrace();
              sendMessage(
                  "Error! Could not get past competitor info!\nWill try to continue.");
              resolve(
                  new RequestJobResult<List<UICompetitor>>(
                      false,
                      new ArrayList<UICompetitor>(0)));
            }

            @Override
            public void onSuccess(
                List<GetCompetitorSchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {

              // Each returned schema becomes one UICompetitor, in the same order. The count in the
              // message is the number of schemas received.
              List<UICompetitor> result =
                  new ArrayList<UICompetitor>(schemas.size());
              for (GetCompetitorSchema compSchema : schemas) {
                result.add(new UICompetitor(compSchema));
              }
              sendMessage(
                  String.format(
                      "Done getting past competitors (%s)...",
                      schemas.size()));
              resolve(new RequestJobResult<List<UICompetitor>>(true, result));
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
              // Progress is set only for a positive content length. For example, 300 of 1200 bytes
              // gives 25%.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });

    } catch (ApiException e) {
      // An ApiException raised while starting the call rejects the job. The normal outcome arrives
      // later through the callbacks.
      e.printStackTrace();
      this.reject();
    }
    return this;
  }
}
