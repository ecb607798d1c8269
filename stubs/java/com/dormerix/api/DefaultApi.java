// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.api;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.*;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class DefaultApi {
  public static Gson GSON = new GsonBuilder().serializeNulls().create();

  private static final Duration TIMEOUT = Duration.ofSeconds(5);
  private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

  private final String baseUrl;

  public DefaultApi(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void dormerixApiStatusApiPingAsync(ApiCallback<Void> callback) throws ApiException {
    call("GET", "/api/ping", null, null, null, Void.class, callback);
  }

  public void dormerixApiEventApiGetMyEventsAsync(String deviceCode, String token, ApiCallback<List<EventSchema>> callback) throws ApiException {
    call("GET", "/api/events/mine", deviceCode, token, null, listOf(EventSchema.class), callback);
  }

  public void dormerixApiEventApiGetEventAsync(String deviceCode, String token, Long eventId, ApiCallback<EventSchema> callback) throws ApiException {
    call("GET", "/api/events/" + eventId, deviceCode, token, null, EventSchema.class, callback);
  }

  public void dormerixApiEntryApiGetEventEntriesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetEventEntrySchema>> callback) throws ApiException {
    call("GET", "/api/events/" + eventId + "/entries", deviceCode, token, null, listOf(GetEventEntrySchema.class), callback);
  }

  public void dormerixApiEntryApiGetEventEntriesAfterEntryAsync(String deviceCode, String token, Long eventId, Long afterEntryId, ApiCallback<List<GetEventEntrySchema>> callback) throws ApiException {
    call("GET", "/api/events/" + eventId + "/entries?after_entry_id=" + afterEntryId, deviceCode, token, null, listOf(GetEventEntrySchema.class), callback);
  }

  public void dormerixApiEntryApiCreateEventEntryAsync(String deviceCode, String token, CreateEventEntrySchema body, ApiCallback<GetEventEntrySchema> callback) throws ApiException {
    call("POST", "/api/entries", deviceCode, token, body, GetEventEntrySchema.class, callback);
  }

  public void dormerixApiEntryApiUpdateEventEntryAsync(String deviceCode, String token, Long entryId, UpdateEventEntrySchema body, ApiCallback<GetEventEntrySchema> callback) throws ApiException {
    call("PUT", "/api/entries/" + entryId, deviceCode, token, body, GetEventEntrySchema.class, callback);
  }

  public void dormerixApiEntryApiDeleteEventEntryAsync(String deviceCode, String token, Long entryId, ApiCallback<Void> callback) throws ApiException {
    call("DELETE", "/api/entries/" + entryId, deviceCode, token, null, Void.class, callback);
  }

  public void dormerixApiRunResultApiGetEventRunResultsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetRunResultSchema>> callback) throws ApiException {
    call("GET", "/api/events/" + eventId + "/run-results", deviceCode, token, null, listOf(GetRunResultSchema.class), callback);
  }

  public void dormerixApiRunResultApiCreateRunResultAsync(String deviceCode, String token, CreateRunResultSchema body, ApiCallback<GetRunResultSchema> callback) throws ApiException {
    call("POST", "/api/run-results", deviceCode, token, body, GetRunResultSchema.class, callback);
  }

  public void dormerixApiRunResultApiUpdateRunResultAsync(String deviceCode, String token, Long runResultId, UpdateRunResultSchema body, ApiCallback<GetRunResultSchema> callback) throws ApiException {
    call("PUT", "/api/run-results/" + runResultId, deviceCode, token, body, GetRunResultSchema.class, callback);
  }

  public void dormerixApiRunResultApiDeleteRunResultAsync(String deviceCode, String token, Long runResultId, ApiCallback<Void> callback) throws ApiException {
    call("DELETE", "/api/run-results/" + runResultId, deviceCode, token, null, Void.class, callback);
  }

  public void dormerixApiPenaltyApiGetEventPenaltiesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetPenaltySchema>> callback) throws ApiException {
    call("GET", "/api/events/" + eventId + "/penalties", deviceCode, token, null, listOf(GetPenaltySchema.class), callback);
  }

  public void dormerixApiPenaltyApiCreatePenaltyAsync(String deviceCode, String token, CreatePenaltySchema body, ApiCallback<GetPenaltySchema> callback) throws ApiException {
    call("POST", "/api/penalties", deviceCode, token, body, GetPenaltySchema.class, callback);
  }

  public void dormerixApiPenaltyApiUpdatePenaltyAsync(String deviceCode, String token, Long penaltyId, UpdatePenaltySchema body, ApiCallback<GetPenaltySchema> callback) throws ApiException {
    call("PUT", "/api/penalties/" + penaltyId, deviceCode, token, body, GetPenaltySchema.class, callback);
  }

  public void dormerixApiPenaltyApiDeletePenaltyAsync(String deviceCode, String token, Long penaltyId, ApiCallback<Void> callback) throws ApiException {
    call("DELETE", "/api/penalties/" + penaltyId, deviceCode, token, null, Void.class, callback);
  }

  public void dormerixApiCompetitorApiGetCompetitorAsync(String deviceCode, String token, Long competitorId, ApiCallback<GetCompetitorSchema> callback) throws ApiException {
    call("GET", "/api/competitors/" + competitorId, deviceCode, token, null, GetCompetitorSchema.class, callback);
  }

  public void dormerixApiCompetitorApiGetMyCompetitorsAsync(String deviceCode, String token, Integer days, ApiCallback<List<GetCompetitorSchema>> callback) throws ApiException {
    call("GET", "/api/competitors/mine?days=" + days, deviceCode, token, null, listOf(GetCompetitorSchema.class), callback);
  }

  public void dormerixApiVehicleApiGetCompetitorVehiclesAsync(String deviceCode, String token, Long competitorId, ApiCallback<List<GetVehicleSchema>> callback) throws ApiException {
    call("GET", "/api/competitors/" + competitorId + "/vehicles", deviceCode, token, null, listOf(GetVehicleSchema.class), callback);
  }

  public void dormerixApiVehicleApiGetMyManagedVehiclesAsync(String deviceCode, String token, ApiCallback<List<GetVehicleSchema>> callback) throws ApiException {
    call("GET", "/api/vehicles/managed", deviceCode, token, null, listOf(GetVehicleSchema.class), callback);
  }

  public void dormerixApiVehicleApiGetEventVehiclesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetVehicleSchema>> callback) throws ApiException {
    call("GET", "/api/events/" + eventId + "/vehicles", deviceCode, token, null, listOf(GetVehicleSchema.class), callback);
  }

  public void dormerixApiVehicleApiCreateVehicleAsync(String deviceCode, String token, CreateVehicleSchema body, ApiCallback<GetVehicleSchema> callback) throws ApiException {
    call("POST", "/api/vehicles", deviceCode, token, body, GetVehicleSchema.class, callback);
  }

  public void dormerixApiDeviceApiGetMyDevicesAsync(String deviceCode, ApiCallback<GetMyDevicesSchema> callback) throws ApiException {
    call("GET", "/api/devices/mine", deviceCode, null, null, GetMyDevicesSchema.class, callback);
  }

  public void dormerixApiTimingEventApiGetMyUnconsumedTimingEventsAsync(String deviceCode, String token, Long afterId, ApiCallback<List<GetTimingEventSchema>> callback) throws ApiException {
    call("GET", "/api/timing-events/unconsumed?after_id=" + afterId, deviceCode, token, null, listOf(GetTimingEventSchema.class), callback);
  }

  public void dormerixApiTimingEventApiUpdateTimingEventAsync(String deviceCode, String token, Long timingEventId, UpdateTimingEventSchema body, ApiCallback<GetTimingEventSchema> callback) throws ApiException {
    call("PUT", "/api/timing-events/" + timingEventId, deviceCode, token, body, GetTimingEventSchema.class, callback);
  }

  private static Type listOf(Class<?> element) {
    return TypeToken.getParameterized(List.class, element).getType();
  }

  /** Sends the request and calls back on a background thread: onSuccess for 2xx, else onFailure (status 0 when the connection fails). */
  private <T> void call(String method, String path, String deviceCode, String token, Object body, Type resultType, ApiCallback<T> callback) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(TIMEOUT)
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
    if (deviceCode != null) { request.header("X-Device-Code", deviceCode); }
    if (token != null) { request.header("Authorization", "Bearer " + token); }
    CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).handleAsync((response, error) -> {
      if (error != null) {
        callback.onFailure(new ApiException("Connection failed: " + error.getCause(), error), 0, Map.of());
      } else if (response.statusCode() < 200 || response.statusCode() > 299) {
        callback.onFailure(new ApiException("HTTP " + response.statusCode() + " " + method + " " + path + ": " + response.body(), null),
            response.statusCode(), response.headers().map());
      } else {
        T result = response.statusCode() == 204 ? null : GSON.fromJson(response.body(), resultType);
        callback.onSuccess(result, response.statusCode(), response.headers().map());
      }
      return null;
    }).exceptionally(t -> { t.printStackTrace(); return null; });
  }
}
