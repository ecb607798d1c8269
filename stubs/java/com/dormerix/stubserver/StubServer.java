// Stand-in for the maker's (DormeRix) server, written from the program's calls: it serves the routes the stand-in client
// (com.dormerix.api.DefaultApi) calls, keeps the data as Gson JsonObjects in memory, loads them from a seed file
// (stubs/seed.json) and writes every change to a save file when one is set. One account; sign-in is not rebuilt.
// It also takes the one call the phone app makes: POST /api/timing-events {device_id, event_id, when}, no sign-in.
package com.dormerix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class StubServer {
  private static final String[] KINDS = {"events", "competitors", "vehicles", "entries", "run_results", "penalties", "devices", "timing_events"};
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Pattern ID = Pattern.compile("/(\\d+)");

  private final HttpServer http;
  private final Path saveFile;
  private final JsonObject account;
  private final Map<String, List<JsonObject>> data = new HashMap<>();
  private final Map<String, Long> lastIds = new HashMap<>();

  private static class Status extends RuntimeException {
    final int code;

    Status(int code) {
      super("HTTP " + code);
      this.code = code;
    }
  }

  private StubServer(int port, Path seedFile, Path saveFile) throws IOException {
    this.saveFile = saveFile;
    Path from = saveFile != null && Files.exists(saveFile) ? saveFile : seedFile;
    JsonObject root = JsonParser.parseString(Files.readString(from)).getAsJsonObject();
    account = root.getAsJsonObject("account");
    for (String kind : KINDS) {
      List<JsonObject> list = new ArrayList<>();
      root.getAsJsonArray(kind).forEach(e -> list.add(e.getAsJsonObject()));
      data.put(kind, list);
      lastIds.put(kind, list.stream().mapToLong(o -> num(o, "id")).max().orElse(0));
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/", this::handle);
    http.start();
  }

  public static StubServer start(int port, Path seedFile, Path saveFile) throws IOException {
    return new StubServer(port, seedFile, saveFile);
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    String save = System.getProperty("dormerix.stub.save");
    StubServer server = start(Integer.getInteger("dormerix.stub.port", 8765),
        Path.of(System.getProperty("dormerix.stub.seed", "stubs/seed.json")), save == null ? null : Path.of(save));
    System.out.println("Stand-in server on http://localhost:" + server.getPort() + " (device code "
        + server.account.get("device_code").getAsString() + ", token " + server.account.get("token").getAsString() + ")");
  }

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Matcher m = ID.matcher(path);
    Long id = m.find() ? Long.valueOf(m.group(1)) : null;
    String route = method + " " + ID.matcher(path).replaceAll("/#");
    Map<String, String> query = new HashMap<>();
    if (ex.getRequestURI().getRawQuery() != null) {
      for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(kv[0], kv.length > 1 ? kv[1] : "");
      }
    }
    int code = 200;
    Object result;
    try {
      boolean open = route.equals("GET /api/ping") || route.equals("POST /api/timing-events");
      boolean signedIn = account.get("device_code").getAsString().equals(ex.getRequestHeaders().getFirst("X-Device-Code"))
          && (route.equals("GET /api/devices/mine")
          || ("Bearer " + account.get("token").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization")));
      if (!open && !signedIn) {
        throw new Status(401);
      }
      JsonObject body = method.equals("POST") || method.equals("PUT")
          ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
      result = route(route, id, query, body);
      if (!method.equals("GET") && saveFile != null) {
        save();
      }
    } catch (Status s) {
      code = s.code;
      result = Map.of("detail", s.getMessage());
    } catch (RuntimeException e) {
      code = 400;
      result = Map.of("detail", String.valueOf(e.getMessage()));
    }
    if (result == null) {
      ex.sendResponseHeaders(204, -1);
    } else {
      byte[] bytes = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, bytes.length);
      ex.getResponseBody().write(bytes);
    }
    ex.close();
  }

  private Object route(String route, Long id, Map<String, String> query, JsonObject body) {
    return switch (route) {
      case "GET /api/ping" -> null;
      case "GET /api/events/mine" -> mine("events")
          .sorted(Comparator.comparing((JsonObject e) -> OffsetDateTime.parse(str(e, "start_date"))).reversed()).toList();
      case "GET /api/events/#" -> find("events", id);
      case "GET /api/events/#/entries" -> {
        long after = Long.parseLong(query.getOrDefault("after_entry_id", "-1"));
        yield where("entries", "event_id", find("events", id)).filter(e -> num(e, "id") > after).toList();
      }
      case "GET /api/events/#/run-results" -> where("run_results", "event_id", find("events", id)).toList();
      case "GET /api/events/#/penalties" -> where("penalties", "event_id", find("events", id)).toList();
      case "GET /api/events/#/vehicles" -> {
        Set<Long> ids = new HashSet<>();
        where("entries", "event_id", find("events", id)).forEach(e -> ids.add(num(e, "vehicle_id")));
        yield data.get("vehicles").stream().filter(v -> ids.contains(num(v, "id"))).toList();
      }
      case "GET /api/competitors/mine" -> {
        OffsetDateTime from = OffsetDateTime.now().minusDays(Long.parseLong(query.get("days")));
        Set<Long> events = new HashSet<>();
        mine("events").filter(e -> !OffsetDateTime.parse(str(e, "start_date")).isBefore(from)).forEach(e -> events.add(num(e, "id")));
        Set<Long> ids = new HashSet<>();
        data.get("entries").stream().filter(e -> events.contains(num(e, "event_id"))).forEach(e -> {
          ids.add(num(e, "driver_id"));
          ids.add(num(e, "co_driver_id"));
        });
        yield data.get("competitors").stream().filter(c -> ids.contains(num(c, "id")) || isMine(c)).toList();
      }
      case "GET /api/competitors/#" -> find("competitors", id);
      case "GET /api/competitors/#/vehicles" -> where("vehicles", "competitor_id", find("competitors", id)).toList();
      case "GET /api/vehicles/managed" -> mine("vehicles").toList();
      case "POST /api/vehicles" -> {
        body.add("account_id", account.get("id"));
        yield create("vehicles", body);
      }
      case "POST /api/entries" -> {
        known("events", num(body, "event_id"));
        yield paid(create("entries", body));
      }
      case "PUT /api/entries/#" -> paid(update("entries", id, body));
      case "DELETE /api/entries/#" -> delete("entries", id);
      case "POST /api/run-results" -> {
        known("events", num(body, "event_id"));
        known("entries", num(body, "entry_id"));
        yield create("run_results", body);
      }
      case "PUT /api/run-results/#" -> update("run_results", id, body);
      case "DELETE /api/run-results/#" -> delete("run_results", id);
      case "POST /api/penalties" -> {
        known("events", num(body, "event_id"));
        known("entries", num(body, "entry_id"));
        yield create("penalties", body);
      }
      case "PUT /api/penalties/#" -> update("penalties", id, body);
      case "DELETE /api/penalties/#" -> delete("penalties", id);
      case "GET /api/devices/mine" -> Map.of("devices", mine("devices").toList());
      case "GET /api/timing-events/unconsumed" -> {
        long after = Long.parseLong(query.getOrDefault("after_id", "-1"));
        Set<Long> devices = new HashSet<>();
        mine("devices").forEach(d -> devices.add(num(d, "id")));
        yield data.get("timing_events").stream()
            .filter(t -> devices.contains(num(t, "device_id")) && num(t, "id") > after && !Boolean.TRUE.equals(bool(t, "is_consumed"))).toList();
      }
      case "PUT /api/timing-events/#" -> update("timing_events", id, body);
      case "POST /api/timing-events" -> {
        known("devices", num(body, "device_id"));
        if (num(body, "event_id") != null) {
          known("events", num(body, "event_id"));
        }
        if (str(body, "when") == null) {
          body.addProperty("when", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(OffsetDateTime.now(ZoneOffset.UTC)));
        }
        body.addProperty("is_consumed", false);
        yield create("timing_events", body);
      }
      default -> throw new Status(404);
    };
  }

  private static Long num(JsonObject o, String field) {
    JsonElement e = o.get(field);
    return e == null || e.isJsonNull() ? null : e.getAsLong();
  }

  private static String str(JsonObject o, String field) {
    JsonElement e = o.get(field);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static Boolean bool(JsonObject o, String field) {
    JsonElement e = o.get(field);
    return e == null || e.isJsonNull() ? null : e.getAsBoolean();
  }

  private boolean isMine(JsonObject o) {
    return Objects.equals(num(o, "account_id"), num(account, "id"));
  }

  private Stream<JsonObject> mine(String kind) {
    return data.get(kind).stream().filter(this::isMine);
  }

  private Stream<JsonObject> where(String kind, String field, JsonObject parent) {
    return data.get(kind).stream().filter(o -> Objects.equals(num(o, field), num(parent, "id")));
  }

  private JsonObject find(String kind, Long id) {
    return data.get(kind).stream().filter(o -> Objects.equals(num(o, "id"), id)).findFirst().orElseThrow(() -> new Status(404));
  }

  private void known(String kind, Long id) {
    if (data.get(kind).stream().noneMatch(o -> Objects.equals(num(o, "id"), id))) {
      throw new Status(400);
    }
  }

  private JsonObject create(String kind, JsonObject body) {
    long id = lastIds.merge(kind, 1L, Long::sum);
    body.addProperty("id", id);
    data.get(kind).add(body);
    return body;
  }

  private JsonObject update(String kind, Long id, JsonObject body) {
    JsonObject o = find(kind, id);
    body.entrySet().stream().filter(f -> !f.getKey().equals("id")).forEach(f -> o.add(f.getKey(), f.getValue()));
    return o;
  }

  private Object delete(String kind, Long id) {
    data.get(kind).remove(find(kind, id));
    return null;
  }

  private static JsonObject paid(JsonObject entry) {
    if (bool(entry, "paid") == null) {
      entry.addProperty("paid", false);
    }
    return entry;
  }

  private void save() throws IOException {
    JsonObject root = new JsonObject();
    root.add("account", account);
    for (String kind : KINDS) {
      root.add(kind, GSON.toJsonTree(data.get(kind)));
    }
    Files.writeString(saveFile, GSON.toJson(root));
  }
}
