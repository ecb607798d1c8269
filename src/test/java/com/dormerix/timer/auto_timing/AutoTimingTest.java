/*
 * Checks auto timing end to end. Consoles are mimicked by writing their lines into one end of a
 * socat pseudo-terminal pair whose other end is the configured port, and phone triggers by posting
 * timing events to the stub server. Cars are queued as auto-timing run results with a queue order,
 * and each finish is expected on the lowest-ordered car still on course. Each test puts its
 * AutoTimingConfig in GlobalState before building a TimingManager and polls on the FX thread until
 * a time appears. After each test, the hook closes the timing interface, the console and socat.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.TestEnv;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.media.Media;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;

class AutoTimingTest {
    /**
     * The socat process linking the two pseudo-terminals; it stays null in tests that use none.
     */
    private Process socat;
    /**
     * Console end of the pair, written by send.
     */
    private OutputStream console;

    @BeforeAll
    static void env() throws Exception {
        TestEnv.startServer();
        TestEnv.startFx();
    }

    @AfterEach
    void stopConsole() throws Exception {
        // Stops the reconnect retries and the phone polling.
        if (GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface().close();
        }
        // Cleared so a later test never finds this test's config.
        GlobalState.getInstance().autoTimingConfig = null;
        if (console != null) {
            console.close();
        }
        if (socat != null) {
            socat.destroy();
            // Holds the test until socat has exited.
            socat.waitFor();
        }
    }

    @Test
    void consoleFinishesGoToQueuedCarsInQueueOrderAndIgnoredFinishRequeues() throws Exception {
        EventState st = newState();
        // Queued in reverse, yet the car with order 1 still gets the first finish.
        UIRunResult second = queue(st, 2);
        UIRunResult first = queue(st, 1);
        TimingManager manager = connect(st, TimingDeviceType.RACE_AMERICA, "RA");

        // A start and a finish in one read.
        send("A1000\rB46123\r");
        // A1000 starts at 1000 and B46123 finishes at 46123, so 46123 - 1000 = 45123 ms on the
        // order-1 car.
        await(() -> first.getDurationMs() != null);
        assertEquals(45123, first.getDurationMs());
        assertNull(second.getDurationMs());

        // Run on the FX thread; it clears the last finish and leaves the car queued for auto
        // timing again.
        fx(() -> { manager.requestIgnorePrevFinish(); return null; });
        assertNull(first.getDurationMs());
        assertTrue(first.isAutoTiming);

        // Sent as two writes this time, giving 50000 - 2000 = 48000.
        send("A2000\r");
        send("B50000\r");
        await(() -> first.getDurationMs() != null);
        assertEquals(48000, first.getDurationMs());
        assertNull(second.getDurationMs());
    }

    // The line formats chosen for two consoles (see the comments at the top of their classes), and MicroGate's sample reading.
    static Stream<Arguments> consoleLines() {
        // Each line fills two placeholders, a six-digit field and a time of day.
        String microGate = "R 00 00 00 %s^ 1 1652     %s0005242024000000          \r";
        // JA Circuits and MicroGate give starts at 10:00:00 and 10:00:05 and finishes at 45.123
        // and 52.000 past 10:00, and FarmTek gives the two run times directly. Either way the runs
        // are 45.123 s and 52 - 5 = 47 s.
        return Stream.of(
                Arguments.of(TimingDeviceType.JA_CIRCUITS, "S 10:00:00.000\r\nS 10:00:05.000\r\nF 10:00:45.123\r\nF 10:00:52.000\r\n"),
                Arguments.of(TimingDeviceType.FARMTEK_POLARIS, " 45.123\r\n\r\n47\r\n"),
                Arguments.of(TimingDeviceType.MICROGATE_RT_PRO, String.format(microGate, "000000", "10:00:00.0000")
                        + String.format(microGate, "000000", "10:00:05.0000") + String.format(microGate, "000001", "10:00:45.1230")
                        + String.format(microGate, "000002", "10:00:52.0000")));
    }

    @ParameterizedTest
    @MethodSource("consoleLines")
    void consoleLinesInOneReadGiveEachFinish(TimingDeviceType type, String lines) throws Exception {
        EventState st = newState();
        UIRunResult first = queue(st, 1);
        UIRunResult second = queue(st, 2);
        // Both cars are on course together, and each run is over the min time.
        connect(st, type, type.name()).getTimingConfig().minTimeMS = 30000;

        send(lines);
        // Waiting on the second car suffices, because the first car's finish comes earlier in the
        // lines.
        await(() -> second.getDurationMs() != null);
        assertEquals(45123, first.getDurationMs());
        assertEquals(47000, second.getDurationMs());
    }

    @Test
    void mobileStartAndFinishMakeATimeAndIgnoredStartIsDropped() throws Exception {
        // As the application's start sets it. Needs an audio output (on a machine without one, ALSA's null device).
        DormeRixApplication.dingSound = new Media(DormeRixApplication.class.getResource("ding.wav").toExternalForm());
        // The start trigger is phone device 1 and the finish trigger is device 2, saved before the
        // manager is made.
        DormeRixMobileConfig mobile = DormeRixMobileConfig.loadFromDiskOrCreateDefault();
        mobile.startTriggerDeviceId = 1L;
        mobile.finishTriggerDeviceId = 2L;
        mobile.save();

        EventState st = newState();
        UIRunResult car = queue(st, 1);
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_MOBILE;
        // The config sits in GlobalState before the manager, which is given only the state, is
        // built.
        GlobalState.getInstance().autoTimingConfig = config;
        TimingManager manager = new TimingManager(st);

        // All posted times are offsets from one second ahead of now.
        Instant t = Instant.now().plusSeconds(1);
        post(1, t);
        await(() -> car.isAutoStarted);
        fx(() -> { manager.requestIgnorePrevStart(); return null; });
        // Ignoring the start clears the car's started flag.
        assertFalse(car.isAutoStarted);

        // This finish has no start left, so only the next pair gives the time.
        post(2, t.plusSeconds(5));
        post(1, t.plusSeconds(10));
        // 55.123 - 10 = 45.123 s for the car.
        post(2, t.plusMillis(55123));
        await(() -> car.getDurationMs() != null);
        assertEquals(45123, car.getDurationMs());

        // Two cars start 5s apart, and the finish phone fires twice for the first: only the bounce is dropped.
        UIRunResult second = queue(st, 2);
        UIRunResult third = queue(st, 3);
        // Set on the same config object after the manager already exists.
        config.debounceTimeMS = 3000;
        post(1, t.plusSeconds(60));
        post(1, t.plusSeconds(65));
        post(2, t.plusMillis(105123));
        // 105.123 - 60 = 45.123 s for the second car. 105.200 comes 77 ms later, inside the 3000
        // ms debounce, and is dropped. Then 112 - 65 = 47 s goes to the third car.
        post(2, t.plusMillis(105200));
        post(2, t.plusSeconds(112));
        await(() -> third.getDurationMs() != null);
        assertEquals(45123, second.getDurationMs());
        assertEquals(47000, third.getDurationMs());
    }

    @Test
    void mobileSetupFormShowsWhenASavedDeviceIsGone() throws Exception {
        // Same sound set-up as the test above.
        DormeRixApplication.dingSound = new Media(DormeRixApplication.class.getResource("ding.wav").toExternalForm());
        DormeRixMobileConfig mobile = new DormeRixMobileConfig();
        // A start trigger id the test expects the server not to have.
        mobile.startTriggerDeviceId = 99L;
        mobile.save();

        CompletableFuture<SimpleForm> form = new CompletableFuture<>();
        // getConfigUI hands its form to the callback, and the test waits up to 10 s for it.
        new DormeRixMobile(new AutoTimingConfig()).getConfigUI(form::complete);
        assertNotNull(form.get(10, TimeUnit.SECONDS));
    }

    private TimingManager connect(EventState st, TimingDeviceType type, String name) throws Exception {
        // The paths carry the device name, so each console type gets its own pair.
        Path timer = Path.of("/tmp/ttyTimer" + name);
        Path consolePath = Path.of("/tmp/ttyConsole" + name);
        // Two raw, no-echo ptys joined by socat, reachable through the two link paths once socat
        // has made them.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + timer, "pty,raw,echo=0,link=" + consolePath).inheritIO().start();
        // Waits at most 50 × 100 ms = 5 s for both links.
        for (int i = 0; i < 50 && !(Files.exists(timer) && Files.exists(consolePath)); i++) {
            Thread.sleep(100);
        }
        console = new FileOutputStream(consolePath.toFile());

        AutoTimingConfig config = new AutoTimingConfig();
        config.type = type;
        // The timing side reads the timer end, while the test writes the console end.
        config.portPath = timer.toString();
        GlobalState.getInstance().autoTimingConfig = config;
        return new TimingManager(st);
    }

    private void send(String line) throws Exception {
        // US-ASCII bytes, flushed at once, then a 300 ms pause before the caller goes on.
        console.write(line.getBytes(StandardCharsets.US_ASCII));
        console.flush();
        Thread.sleep(300);
    }

    private static void post(long deviceId, Instant when) throws Exception {
        // The Instant becomes a UTC LocalDateTime written in the server's format.
        String body = String.format("{\"device_id\":%d,\"event_id\":1,\"when\":\"%s\"}",
                deviceId, Dates.formatAsServerFormat(LocalDateTime.ofInstant(when, ZoneOffset.UTC)));
        // Sent with the device code and bearer token that TestEnv put in GlobalState.
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestEnv.serverUrl() + "/api/timing-events"))
                        .header("Content-Type", "application/json")
                        .header("X-Device-Code", GlobalState.getInstance().deviceCode)
                        .header("Authorization", "Bearer " + GlobalState.getInstance().token)
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status below 300 passes, and on failure the response body becomes the message.
        assertTrue(res.statusCode() < 300, res.body());
    }

    private static EventState newState() {
        // Empty lists instead of a download, so the only run results are the cars the test queues.
        EventState st = new EventState(1);
        st.entries = new ArrayList<>();
        st.runResults = new ArrayList<>();
        st.penalties = new ArrayList<>();
        return st;
    }

    // As the times table queues a car for auto timing.
    private static UIRunResult queue(EventState st, int order) {
        // Both the entry id and the run id are new local ids.
        UIRunResult r = new UIRunResult(ID.createLocal(), new CreateRunResultSchema().eventId(st.eventId), ID.createLocal());
        r.isPendingCommit = true;
        r.isAutoTiming = true;
        // queueOrder, not the order of calls, decides which car a finish reaches first.
        r.queueOrder = order;
        AppEvent.newRunResult(st, r);
        return r;
    }

    // Times are applied on the FX thread, so they are read there too.
    private static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any Throwable, assertion errors included, fails the future, so get throws in the
                // test thread.
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        // Waits at most 10 s for the FX thread to run it.
        return f.get(10, TimeUnit.SECONDS);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 × 100 ms, about 15 s, reading the condition on the FX thread each time.
        for (int i = 0; i < 150 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        // One last check turns a timeout into a failed assertion.
        assertTrue(fx(condition));
    }
}
