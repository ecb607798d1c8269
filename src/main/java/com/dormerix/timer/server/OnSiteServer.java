/*
 * Serves the live results of one event over HTTP on all interfaces, at the port from
 * dormerix.onsite.port (default 8080), starting as soon as it is constructed. Every request under
 * / goes to handle. handle rebuilds the timing data from the shared EventState, turns the query
 * into a TimingTableConfig with readConfig, and renders a full HTML page with HTMLRenderer. getURL
 * chooses an address to show to others, and stop shuts the server down.
 */
package com.dormerix.timer.server;

import com.google.gson.Gson;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingTableConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import j2html.TagCreator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

//
// Web server on the local network that shows the live results of the open event.
// GET / returns the results page; its form (day and options) submits back to it as the query.
//
public class OnSiteServer {
    private static final Gson gson = new Gson();
    private static final String CSS = "body{font-family:sans-serif;margin:8px}.controls,.options{margin-bottom:8px}"
            + "label{margin-right:12px}table{border-collapse:collapse}th,td{border:1px solid #ccc;padding:2px 6px}";

    private final EventState eventState;
    private final HttpServer server;

    public OnSiteServer(EventState eventState) throws IOException {
        this.eventState = eventState;
        int port = Integer.parseInt(System.getProperty("dormerix.onsite.port", "8080"));
        // A backlog of 0 uses the system default; if the port is taken, the constructor throws an
        // IOException.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        TimingTableConfig config = readConfig(exchange.getRequestURI().getRawQuery());
        // The data is rebuilt on every request, so each reload shows the latest runs. With no
        // executor set, handle runs on the HttpServer's own thread, not the JavaFX thread.
        TimingData data = TimingTableBuilder.buildData(eventState);
        String page = TagCreator.document(TagCreator.html(
                TagCreator.head(
                        TagCreator.meta().attr("charset", "utf-8"),
                        TagCreator.meta().attr("name", "viewport").attr("content", "width=device-width, initial-scale=1"),
                        // Reloads the same URL, so the chosen day and options are kept.
                        TagCreator.meta().attr("http-equiv", "refresh").attr("content", "30"),
                        TagCreator.title(eventState.event.getName()),
                        TagCreator.style(CSS)),
                TagCreator.body(
                        TagCreator.h1(eventState.event.getName()),
                        HTMLRenderer.createTable(data, TimingTableBuilder.build(config, data), config,
                                eventState.event.getStartDateTime(), eventState.event.getEndDateTime()),
                        TagCreator.script(TagCreator.rawHtml(
                                "document.querySelector('form.controls').addEventListener('change', e => e.currentTarget.submit());")))));

        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The exact byte count is sent as the Content-Length, which must match what is written.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // The form's query back into a config; without one, the defaults of the desktop results table.
    static TimingTableConfig readConfig(String query) {
        TimingTableConfig config = new TimingTableConfig();
        config.showPlace = true;
        config.showPlaceDiff = true;
        config.sorts = new ArrayList<>(0);
        // Place and place difference are always shown and sorts are always empty. Only a missing
        // or empty query turns on scoring by day, because a submitted form leaves out unchecked
        // boxes.
        if (query == null || query.isEmpty()) {
            config.shouldScoreByDay = true;
            return config;
        }

        for (String param : query.split("&")) {
            // A limit of 2 keeps any later '=' inside the value, so a=b=c gives name a and value
            // b=c. A parameter without '=' gets an empty value.
            String[] kv = param.split("=", 2);
            String name = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            // Checkboxes are sent only when checked.
            switch (name) {
                case "dateFilter" -> config.dateFilter = gson.fromJson(value, TimingDateFilter.class);
                case "shouldScoreByDay" -> config.shouldScoreByDay = true;
                case "ignoreNoTime" -> config.ignoreNoTime = true;
                case "showRawScoreValues" -> config.showRawScoreValues = true;
                case "showVehicle" -> config.showVehicle = true;
                case "showOverallPlace" -> config.showOverallPlace = true;
                case "mobileMode" -> config.mobileMode = true;
                default -> {
                    if (name.startsWith("useModifierType-")) {
                        // The modifier type travels in the parameter name, not the value:
                        // useModifierType-X sets X. If several are sent, the last one wins.
                        config.useModifierType = name.substring("useModifierType-".length());
                    }
                }
            }
        }
        return config;
    }

    // The address other devices on the local network reach this server at.
    public String getURL() {
        String host = "localhost";
        try {
            // Every interface is scanned, and the last site-local IPv4 address found (10.x,
            // 172.16–31.x or 192.168.x) is kept. With none, the host stays localhost; a listing
            // error is printed and keeps the host found so far.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        host = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
