/*
 * A process-wide map from device type to its timing interface, reached through the single static
 * instance. set replaces any earlier interface of that type, and get returns null for a type never
 * set.
 */
package com.dormerix.timer.auto_timing;

import java.util.HashMap;
import java.util.Map;

//
// Holds the one timing interface of each device type.
//
public class DeviceHolder {
    private static final DeviceHolder instance = new DeviceHolder();
    private final Map<TimingDeviceType, TimingInterface> devices = new HashMap<>();

    public static DeviceHolder getInstance() {
        return instance;
    }

    public boolean hasDevice(TimingDeviceType type) {
        return devices.containsKey(type);
    }

    public TimingInterface get(TimingDeviceType type) {
        return devices.get(type);
    }

    public void set(TimingDeviceType type, TimingInterface device) {
        devices.put(type, device);
    }
}
