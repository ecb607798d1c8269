/*
 * Prepares the shared test environment once per JVM. startServer starts the stub server with the
 * seed on a port the OS picks and points API.instance at it. It also sets a temporary data folder
 * and a demo device code and token, and startFx starts the JavaFX toolkit. Both starters are
 * synchronized and return early once done, so every test class may call them.
 */
package com.dormerix.timer;

import com.dormerix.api.DefaultApi;
import com.dormerix.stubserver.StubServer;
import com.dormerix.timer.state.GlobalState;
import javafx.application.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

/** Shared test set-up: the stand-in server on a free port with the seed, a temporary data folder, the FX toolkit. */
public class TestEnv {
    private static StubServer server;
    private static boolean fxStarted;

    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Port 0 lets the OS pick a free port, and serverUrl reads the real one back.
        server = StubServer.start(0, Path.of("stubs/seed.json"), null);
        API.instance = new DefaultApi(serverUrl());
        System.setProperty("dormerix.data.dir", Files.createTempDirectory("dormerix-test").toString());
        GlobalState.getInstance().deviceCode = "DEMO-DEVICE-CODE";
        GlobalState.getInstance().token = "demo-token";
    }

    public static synchronized void startFx() {
        if (!fxStarted) {
            // Platform.startup throws if called a second time in a JVM, hence the flag.
            Platform.startup(() -> {});
            fxStarted = true;
        }
    }

    public static String serverUrl() {
        // Needs startServer first, because before it server is null.
        return "http://localhost:" + server.getPort();
    }
}
