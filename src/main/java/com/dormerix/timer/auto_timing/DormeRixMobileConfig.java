package com.dormerix.timer.auto_timing;

import com.dormerix.timer.fs.Persist;

//
// The devices of the account whose timing events start and finish a run, kept on disk.
//
public class DormeRixMobileConfig {
    private static final Persist<DormeRixMobileConfig> persist = new Persist<>("dormerix-mobile", DormeRixMobileConfig.class);
    private static final String NAME = "config";

    public Long startTriggerDeviceId;
    public Long finishTriggerDeviceId;

    public static DormeRixMobileConfig loadFromDiskOrCreateDefault() {
        DormeRixMobileConfig config = persist.load(NAME);
        return config != null ? config : new DormeRixMobileConfig();
    }

    public void save() {
        persist.save(this, NAME, true);
    }
}
