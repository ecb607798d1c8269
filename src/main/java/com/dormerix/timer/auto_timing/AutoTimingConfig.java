package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;

import java.util.Objects;

//
// Represents a config to automatically read and parse times.
//
public class AutoTimingConfig {

    public TimingDeviceType type;
    public String portPath;
    public Integer minTimeMS;
    public Integer debounceTimeMS;

    public AutoTimingConfig() {}

    /**
     * All four fields are enum, String or Integer values, which are immutable, so later changes to
     * either object's fields never show up in the other.
     */
    public AutoTimingConfig(AutoTimingConfig c) {
        this.type = c.type;
        this.portPath = c.portPath;
        this.minTimeMS = c.minTimeMS;
        this.debounceTimeMS = c.debounceTimeMS;
    }

    // Returns the shared timing interface for this type, creating it if none exists yet.
    public TimingInterface getTimingInterface() {
        // Devices are shared per type, so the port, min time and debounce from this config only
        // take effect when no device of this type exists yet. A later config with other values
        // gets the existing instance.
        DeviceHolder holder = DeviceHolder.getInstance();
        if (holder.hasDevice(type)) {
            return holder.get(type);
        }

        Logger.log("AutoTimingConfig", "Instantiating timing device of type " + type);
        TimingInterface iface = createTimingInterface(this);
        holder.set(type, iface);

        return iface;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoTimingConfig that = (AutoTimingConfig) o;

        if (type != that.type) return false;
        if (!Objects.equals(portPath, that.portPath)) return false;
        if (!Objects.equals(minTimeMS, that.minTimeMS)) return false;
        return Objects.equals(debounceTimeMS, that.debounceTimeMS);
    }

    private TimingInterface createTimingInterface(AutoTimingConfig c) {
        // A null type creates nothing and returns null, the same as an unsupported type.
        if (type == null) return null;

        switch (type) {
            case FARMTEK_POLARIS:
                return new FarmTekPolaris(c);
            case MICROGATE_RT_PRO:
                return new MicroGateRTPro(c);
            case JA_CIRCUITS:
                return new JACircuits(c);
            case RACE_AMERICA:
                return new RaceAmericaTLinkTimer(c);
            case SIDEWAYS_DATA_MOBILE:
                return new DormeRixMobile(c);
            default:
                System.err.println("Unsupported timing type: " + this.type);
                return null;
        }
    }

    // Returns if the type of interface has a custom UI.
    public boolean hasCustomUI() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    // Returns if this type supports start/finish events (as opposed to just finish).
    public boolean supportsStartFinishEvents() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    // Returns if this interface does its connection over COM ports.
    public boolean usesLocalPorts() {
        // Any type other than the mobile one counts as port-based, including a null type.
        return type != TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }
}
