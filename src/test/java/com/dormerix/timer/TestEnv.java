package com.dormerix.timer;

import com.dormerix.api.DefaultApi;
import com.dormerix.stubserver.StubServer;
import com.dormerix.timer.state.GlobalState;
import javafx.application.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

/** Shared test set-up: the stand-in server on a free port with a copy of the seed, a temporary data folder, the FX toolkit. */
public class TestEnv {
    private static StubServer server;
    private static boolean fxStarted;

    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        Path dir = Files.createTempDirectory("dormerix-test");
        Path seed = Files.copy(Path.of("stubs/seed.json"), dir.resolve("seed.json"));
        server = StubServer.start(0, seed, null);
        API.instance = new DefaultApi(serverUrl());
        System.setProperty("dormerix.data.dir", Files.createDirectories(dir.resolve("data")).toString());
        GlobalState.getInstance().deviceCode = "DEMO-DEVICE-CODE";
        GlobalState.getInstance().token = "demo-token";
    }

    public static synchronized void startFx() {
        if (!fxStarted) {
            Platform.startup(() -> {});
            fxStarted = true;
        }
    }

    public static String serverUrl() {
        return "http://localhost:" + server.getPort();
    }
}
