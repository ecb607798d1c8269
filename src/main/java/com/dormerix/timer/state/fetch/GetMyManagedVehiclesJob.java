/*
 * Fetches the vehicles that the current device and user manage, and turns each one into a
 * UIVehicle for the app state. execute starts one asynchronous API call, authenticated with the
 * device code and token from GlobalState, and returns right away. Later the callback posts a
 * status message and settles the job. A failed request still resolves, marked unsuccessful with an
 * empty list, so the wider fetch can go on without vehicles. Only an exception thrown while
 * starting the call rejects the job.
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

public class GetMyManagedVehiclesJob
    extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
  public GetMyManagedVehiclesJob(AppStateFetchRequest request) {
    super("managed vehicles", request);
  }

  @Override
  public GetMyManagedVehiclesJob execute() {
    try {
      API.instance.dormerixApiVehicleApiGetMyManagedVehiclesAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          new ApiCallback<List<GetVehicleSchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              sendMessage(
                  "Error! Could not get managed vehicles!\nWill try to continue.");
              // Resolves rather than rejecting: the false flag marks the failure, and the empty
              // list, sized 0, gives later steps a usable value in place of null.
              resolve(
                  new RequestJobResult<List<UIVehicle>>(
                      false,
                      new ArrayList<UIVehicle>(0)));
            }

            @Override
            public void onSuccess(
                List<GetVehicleSchema> schemas,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              // The list is presized to the response length; an empty response gives an empty list
              // and a count of 0 in the message below.
              List<UIVehicle> result = new ArrayList<UIVehicle>(schemas.size());
              for (GetVehicleSchema vehicleSchema : schemas) {
                result.add(new UIVehicle(vehicleSchema));
              }
              sendMessage(
                  String.format(
                      "Done getting managed vehicles (%s)...",
                      schemas.size()));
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
              // Progress is a percentage, so 512 of 2048 bytes read gives 25.0. A content length
              // of zero or less skips the update, which avoids dividing by zero or reporting a
              // negative value.
              if (contentLength > 0) setProgress(
                  (float) bytesRead / contentLength
                      * 100f);
            }
          });
    } catch (Throwable t) {
      // Reached only when starting the call throws; a failed request reports through onFailure
      // instead.
      t.printStackTrace();
      this.reject();
    }
    // Returns before the callback has run, so the job's result is not yet available at this point.
    return this;
  }
}
