package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetRunResultsJob
    extends RequestJob<AppStateFetchRequest, List<UIRunResult>> {
  public GetRunResultsJob(AppStateFetchRequest request) {
    super("run results", request);
  }

  @Override
  public GetRunResultsJob execute() {
    try {
      API.instance.dormerixApiRunResultApiGetEventRunResultsAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          request.state.eventId,
          new ApiCallback<List<GetRunResultSchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              sendMessage("Error! Could not get event run results!");
              // Run results are required: failure rejects the job instead of resolving with a
              // false flag.
              reject();
            }

            @Override
            public void onSuccess(
                List<GetRunResultSchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {

              List<UIRunResult> result =
                  new ArrayList<UIRunResult>(schemas.size());
              // Keeps the server's order, one UIRunResult per schema.
              for (GetRunResultSchema schema : schemas) {
                result.add(new UIRunResult(schema));
              }
              sendMessage(
                  String.format(
                      "Done getting run results (%s)...",
                      schemas.size()));
              resolve(new RequestJobResult<List<UIRunResult>>(true, result));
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
              // An unknown or zero length skips the update; 512 of 2048 bytes gives 25.0.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      // A throw while starting the request rejects the job.
      t.printStackTrace();
      this.reject();
    }
    // Returns at once; the result arrives later through resolve or reject.
    return this;
  }
}
