/*
 * Fetches the penalties of the event named by the request state's eventId, and turns each one into
 * a UIPenalty. execute starts an asynchronous call, authenticated with the device code and token
 * from GlobalState, and returns at once. The callback later posts a message and settles the job.
 * Unlike the managed-vehicles fetch, a failed request here rejects the job instead of resolving it
 * with an empty list.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetPenaltiesJob
    extends RequestJob<AppStateFetchRequest, List<UIPenalty>> {
  public GetPenaltiesJob(AppStateFetchRequest request) {
    super("penalties", request);
  }

  @Override
  public GetPenaltiesJob execute() {
    try {
      // The event id is read from the request's state when execute runs, so that state must
      // already name an event.
      API.instance.dormerixApiPenaltyApiGetEventPenaltiesAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          request.state.eventId,
          new ApiCallback<List<GetPenaltySchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              sendMessage("Error! Could not get event penalties!");
              // Rejecting, rather than resolving with success false, treats missing penalties as a
              // failure of the job itself and provides no fallback list.
              reject();
            }

            @Override
            public void onSuccess(
                List<GetPenaltySchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {

              // Presized to the response length; an empty response gives an empty list and "(0)"
              // in the message.
              List<UIPenalty> result =
                  new ArrayList<UIPenalty>(schemas.size());
              for (GetPenaltySchema schema : schemas) {
                result.add(new UIPenalty(schema));
              }
              sendMessage(
                  String.format(
                      "Done getting penalties (%s)...",
                      schemas.size()));
              resolve(new RequestJobResult<List<UIPenalty>>(true, result));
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
              // Percentage of bytes read, for example 300 of 1200 gives 25.0. A content length of
              // zero or less skips the update, so no division by zero occurs.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      // Catches only exceptions raised while starting the call; a failed request is handled in
      // onFailure.
      t.printStackTrace();
      this.reject();
    }
    // The job comes back before the response arrives; the callback settles it later.
    return this;
  }
}
