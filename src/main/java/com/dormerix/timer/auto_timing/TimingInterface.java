/*
 * Base for serial timing devices: subclasses implement startListening, while this class opens and
 * caches ports, filters and forwards readings, and recovers lost connections. Results reach
 * subscribers through event buses, and every publish made here is posted with Platform.runLater so
 * listeners run on the JavaFX thread. Once handleClosed is called, a daemon timer retries once a
 * second, first on the same path and then on sibling paths that differ only in trailing digits,
 * until one starts or close sets explicitlyClosed. The config object is shared, and a successful
 * retry may rewrite its portPath.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timing_core.lib.TimeFormat;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

public abstract class TimingInterface {
    public final AutoTimingConfig config;
    public final int baudRate;
    /**
     * Carries true after a port opens, and false when opening fails or handleClosed reports a lost
     * connection.
     */
    public EventBus<Boolean> connectionEventBus = new EventBus<>();
    public EventBus<TimingEvent> timesEventBus = new EventBus<>();
    public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();
    public EventBus<String> messagesEventBus = new EventBus<>();
    /**
     * TimingManager publishes ignore and manual commands here and also subscribes to it itself.
     */
    public EventBus<TimingCommand> commandBus = new EventBus<>();
    public boolean amListening = false;

    /**
     * Set by close and reset by openPort; the reconnect timer stops at its next tick once it sees
     * true.
     */
    boolean explicitlyClosed = false;
    public void close() {
        explicitlyClosed = true;
    }
    public boolean isExplicitlyClosed() {
        return explicitlyClosed;
    }

    public TimingInterface(AutoTimingConfig config, int baudRate) {
        this.config = config;
        this.baudRate = baudRate;
    }
    /**
     * Empties the connection, times, ignore-last-time and message buses, dropping every subscriber
     * on them.
     */
    public void clearListeners() {
        connectionEventBus.clear();
        timesEventBus.clear();
        ignoreLastTimeEventBus.clear();
        messagesEventBus.clear();
    }

    /**
     * Reuses the SerialPort cached in PortHolder under config.portPath, or creates and caches one,
     * applies baudRate and opens it; returns the open port, or null when creation throws or
     * opening fails.
     */
    public SerialPort openPort() {
        // Opening clears any earlier close, so a reconnect monitor started afterwards is not
        // stopped by it.
        explicitlyClosed = false;
        SerialPort port = PortHolder.getInstance().get(config.portPath);
        if (port == null) {
            try {
                port = SerialPort.getCommPort(config.portPath);
                PortHolder.getInstance().set(config.portPath, port);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        // Baud is applied even to a cached port, so the rate matches this interface before every
        // open.
        port.setBaudRate(baudRate);

        if (port.openPort()) {
            Platform.runLater(()->{
                connectionEventBus.publish(true);
            });
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + port.getSystemPortPath() + " opened successfully at baud " + port.getBaudRate());
        } else {
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + port.getSystemPortPath() + " failed to connect at baud " + port.getBaudRate());
            Platform.runLater(()->{
                connectionEventBus.publish(false);
            });
            return null;
        }
        return port;
    }

    /**
     * Marks listening as stopped, detaches the data listener from the cached port if there is one,
     * reports disconnection, then starts the retry timer.
     */
    public void handleClosed() {
        amListening = false;
        if (PortHolder.getInstance().hasPort(config.portPath)) {
            PortHolder.getInstance().get(config.portPath).removeDataListener();
        }
        Logger.log("TimingInterface", "Setting up re-connection monitor....");
        Platform.runLater(()->{
            connectionEventBus.publish(false);
        });

        // A daemon timer, so pending retries do not keep the JVM alive; the first attempt runs
        // after 1000 ms and then every 1000 ms until cancelled.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isExplicitlyClosed()) {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    timer.cancel();
                    return;
                }
                Logger.log("TimingInterface", String.format("Retrying serial port connection... %s %s", config.portPath, baudRate));
                boolean opened = selectOpenNewPort();

                if (opened) {
                    Logger.log("TimingInterface", "Port re-opened successfully.");
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Tries startListening on the current path first; if that fails, it tries every other listed
     * port whose path matches once trailing digits are removed, returns true at the first one that
     * starts, and restores the original portPath if none does.
     */
    private boolean selectOpenNewPort() {
        boolean isStarted = this.startListening();
        if (isStarted) {
            Logger.log("TimingInterface", "Port re-opened successfully to same port path.");
            return true;
        }

        final String existingPortPath = this.config.portPath;
        String shortPortPath = getPortPathWithoutNumbers(existingPortPath);
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            String portPath = port.getSystemPortPath();
            if (Objects.equals(portPath, existingPortPath)) {
                continue;
            }
            String portPathWithoutNumbers = getPortPathWithoutNumbers(portPath);
            if (portPathWithoutNumbers.equals(shortPortPath)) {
                try {
                    Logger.log("TimingInterface", String.format("Trying to connect to port path %s.", portPath));
                    // portPath is switched to the candidate before startListening and kept when
                    // that succeeds, so afterwards the config names the new device path.
                    this.config.portPath = portPath;
                    // A fresh SerialPort replaces any cached entry for the candidate path.
                    PortHolder.getInstance().set(portPath, SerialPort.getCommPort(portPath));
                    isStarted = this.startListening();
                    if (isStarted) {
                        Logger.log("TimingInterface", String.format("Port re-opened successfully to new port path %s.", portPath));
                        return true;
                    }
                } catch (Throwable t) {
                    Logger.log("TimingInterface", String.format("Failed to try port path %s.", portPath));
                    t.printStackTrace();
                    // Ignore, try next
                }
            }
        }

        this.config.portPath = existingPortPath;
        return false;
    }

    /**
     * Example: COM12 and COM3 both become COM, and /dev/ttyUSB0 becomes /dev/ttyUSB; only digits
     * at the very end are removed.
     */
    private static String getPortPathWithoutNumbers(String path) {
        return path.replaceAll("\\d+$", ""); // Removes all digits at the end of the string
    }

    public abstract boolean startListening();
    /**
     * Finish readings shorter than config.minTimeMS are dropped with a message: with a minimum of
     * 20000, a 4500 ms finish is ignored, while a null minimum accepts every finish. Starts pass
     * through unfiltered.
     */
    public void handleNewTimingEvent(TimingEvent timingEvent) {
        if (timingEvent.type == TimingEvent.TimingEventType.FINISH) {
            if (config.minTimeMS == null || config.minTimeMS <= timingEvent.ms) {
                Logger.log("TimingInterface", "New time: " + timingEvent.ms);
                Platform.runLater(()->{
                    timesEventBus.publish(timingEvent);
                });
            } else {
                Logger.log("TimingInterface", "Ignored time: " + timingEvent.ms);
                handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(timingEvent.ms)));
            }
        } else {
            // No filtering for start events.
            Platform.runLater(()->{
                timesEventBus.publish(timingEvent);
            });
        }
    }
    public void handleMessage(String s) {
        Platform.runLater(()->{
            messagesEventBus.publish(s);
        });
    }

    public void getConfigUI(Callback<SimpleForm> callback) {}
    public void saveState() {}

    /**
     * Two interfaces are equal when they are the same class and their configs are equal, whatever
     * their bus subscribers or port state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimingInterface that = (TimingInterface) o;
        return this.config.equals(that.config);
    }
}
