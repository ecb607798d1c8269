package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;
import java.util.Map;

//
// Holds the serial ports opened so far, by port path, so that a port is opened only once.
//
public class PortHolder {
    private static final PortHolder instance = new PortHolder();
    private final Map<String, SerialPort> ports = new HashMap<>();

    public static PortHolder getInstance() {
        return instance;
    }

    public SerialPort get(String portPath) {
        return ports.get(portPath);
    }

    public void set(String portPath, SerialPort port) {
        ports.put(portPath, port);
    }

    public boolean hasPort(String portPath) {
        return ports.containsKey(portPath);
    }
}
