/*
 * Runs the on-site results page against a real download of the seed's two-day event. Two timed
 * runs, one per day, are added to its first entry. The server is then started through
 * ServerManager on a free port passed by system property and fetched over HTTP with and without a
 * day filter and the vehicle option.
 */
package com.dormerix.timer.server;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.TestEnv;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OnSiteServerTest {

    @Test
    void pageShowsTheChosenDayWithTheChosenOptions() throws Exception {
        // Needs the stub server and the FX toolkit; both starters return at once if already done.
        TestEnv.startServer();
        TestEnv.startFx();
        // The two-day event of the seed, downloaded as the program does.
        EventState st = new EventState(2);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // fetch reports through the callback, and done records whether it succeeded, waited on for
        // up to 20 s.
        new AppStateFetchRequest(st, new AppRequestCallback() {
            public void failed() { done.complete(false); }
            public void success() { done.complete(true); }
        }).fetch();
        assertTrue(done.get(20, TimeUnit.SECONDS));
        UIEventEntry entry = st.entries.get(0);
        // The first entry gets one run on each day of the event.
        addRun(st, entry, 1, 45123, LocalDateTime.of(2026, 12, 19, 10, 0));
        addRun(st, entry, 2, 50456, LocalDateTime.of(2026, 12, 20, 10, 0));

        int port;
        // Binding port 0 and closing the socket gives a port free at that moment for the server to
        // take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Set before the server is created.
        System.setProperty("dormerix.onsite.port", String.valueOf(port));
        OnSiteServer server = ServerManager.create(st);
        try {
            // The URL ends with the chosen port and a slash.
            assertTrue(server.getURL().endsWith(":" + port + "/"));

            String allDays = get(port, "");
            // With no query both days' times show and the vehicle text is left out.
            assertTrue(allDays.contains("45.123") && allDays.contains("50.456"), allDays);
            assertFalse(allDays.contains("Civic"));

            // What the form sends: the day option's JSON, and "on" for a ticked checkbox.
            String day = "{\"displayValue\":\"2026-12-20\",\"filterYear\":2026,\"filterMonth\":12,\"filterDay\":20}";
            // The day option's JSON is URL-encoded into dateFilter, and showVehicle=on adds the
            // vehicle.
            String secondDay = get(port, "?dateFilter=" + URLEncoder.encode(day, StandardCharsets.UTF_8) + "&showVehicle=on");
            assertTrue(secondDay.contains("50.456") && secondDay.contains("Civic"), secondDay);
            // The other day's time is filtered away.
            assertFalse(secondDay.contains("45.123"));
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            server.stop();
        }
    }

    // As the add time window saves a time.
    private static void addRun(EventState st, UIEventEntry entry, int runNumber, int ms, LocalDateTime when) {
        // The run takes the entry's id and the state's event id; its own id is a new local one.
        UIRunResult r = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(st.eventId), ID.createLocal());
        r.setRunNumber(runNumber);
        // Duration in ms, shown on the page in seconds, e.g. 45123 as 45.123.
        r.setDuration(ms);
        r.setWhen(Dates.formatForServer(when));
        AppEvent.newRunResult(st, r);
    }

    private static String get(int port, String query) throws Exception {
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test; the body is returned for the text checks.
        assertEquals(200, res.statusCode());
        return res.body();
    }
}
