/*
 * Fetches one competitor's vehicles from the server as a step of a fetch request and turns each
 * vehicle schema into a UIVehicle. execute() starts the asynchronous call with the saved device
 * code and token and does not wait for it. The callback later resolves the job with the list, or
 * with an unsuccessful, null result when the server call fails, and reports download progress in
 * between.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetCompetitorVehiclesJob
    extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
  private final long competitorId;

  public GetCompetitorVehiclesJob(AppStateFetchRequest request, long competitorId) {
    super("competitor vehicles", request);
    this.competitorId = competitorId;
  }

  @Override
  public GetCompetitorVehiclesJob execute() {
    try {
      API.instance.dormerixApiVehicleApiGetCompetitorVehiclesAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          this.competitorId,
          new ApiCallback<List<GetVehicleSchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              // A failure is only a warning here: unlike the entries and event jobs, it resolves
              // with success false and a null list instead of rejecting.
              sendMessage(
                  "Warning: Failed to get vehicles of competitor <internal id "
                      + competitorId
                      + ">!");
              resolve(new RequestJobResult<List<UIVehicle>>(false, null));
            }

            @Override
            public void onSuccess(
                List<GetVehicleSchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              List<UIVehicle> result = new ArrayList<UIVehicle>(schemas.size());
              for (GetVehicleSchema vehicleSchema : schemas) {
                result.add(new UIVehicle(vehicleSchema));
              }
              resolve(new RequestJobResult<List<UIVehicle>>(true, result));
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
              // Progress is a percentage: 512 of 2048 bytes gives 25. A zero or negative length is
              // skipped, so no Infinity or NaN is sent.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      t.printStackTrace();
      // Reached when the call cannot even be started; the job is rejected right away.
      this.reject();
    }

    return this;
  }
}
