/*
 * Lists the supported timing consoles, each with a display name that toString returns so the
 * constants read naturally in lists and logs, and reports for each device whether it supports
 * debounce.
 */
package com.dormerix.timer.auto_timing;

public enum TimingDeviceType {
    FARMTEK_POLARIS("Farmtek Polaris"),
    MICROGATE_RT_PRO("Microgate RT Pro"),
    JA_CIRCUITS("JA Circuits"),
    RACE_AMERICA("Race America"),
    SIDEWAYS_DATA_MOBILE("Sideways Data Mobile App");

    private final String deviceName;

    TimingDeviceType(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    // Override the toString() method to return the human-readable name
    @Override
    public String toString() {
        return getDeviceName();
    }

    // Method to determine if the device supports debounce
    public boolean supportsDebounce() {
        // Only the Microgate and Sideways Data entries return true; the default branch gives false
        // for any constant without its own case.
        switch (this) {
            case FARMTEK_POLARIS:
            case JA_CIRCUITS:
            case RACE_AMERICA:
                return false;
            case MICROGATE_RT_PRO:
            case SIDEWAYS_DATA_MOBILE:
                return true;
            default:
                return false;
        }
    }
}
