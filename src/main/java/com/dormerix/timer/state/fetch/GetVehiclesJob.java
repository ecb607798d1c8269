package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gets the vehicles of the event's entries that the managed and competitor vehicles do not already hold.
 */
public class GetVehiclesJob
    extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
  public GetVehiclesJob(AppStateFetchRequest request) {
    super("vehicles", request);
  }

  @Override
  public GetVehiclesJob execute() {
    try {
      API.instance.dormerixApiVehicleApiGetEventVehiclesAsync(
          GlobalState.getInstance().deviceCode,
          GlobalState.getInstance().token,
          request.state.eventId,
          new ApiCallback<List<GetVehicleSchema>>() {
            @Override
            public void onFailure(
                ApiException e,
                int statusCode,
                Map<String, List<String>> responseHeaders) {
              e.printStackTrace();
              sendMessage(
                  "Error! Could not get event vehicles!\nWill try to continue.");
              // Failure resolves with success false and an empty list, not null, so the job does
              // not stop what follows.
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
              // Matching uses ID.equals, so a vehicle known by its server id or by its local key
              // counts as known. ID.hashCode is constant, so each lookup scans every entry in the
              // set.
              Set<ID> known = new HashSet<>();
              for (UIVehicle vehicle : request.globalVehicles) {
                known.add(vehicle.getId());
              }
              for (List<UIVehicle> vehicles : request.vehiclesByCompetitor.values()) {
                for (UIVehicle vehicle : vehicles) {
                  known.add(vehicle.getId());
                }
              }

              List<UIVehicle> result = new ArrayList<UIVehicle>(schemas.size());
              for (GetVehicleSchema vehicleSchema : schemas) {
                UIVehicle vehicle = new UIVehicle(vehicleSchema);
                // add returns false for a known ID, which also drops duplicates within this
                // response.
                if (known.add(vehicle.getId())) {
                  result.add(vehicle);
                }
              }
              // The count covers all received vehicles, including the skipped ones.
              sendMessage(
                  String.format(
                      "Done getting event vehicles (%s)...",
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
