/*
 * Keeps one lazily created GlobalState for the whole program. The first getInstance call loads the
 * "global" entry through Persist and falls back to a new empty object when that load returns null;
 * save writes this object back under the same key. The two event buses are transient fields that
 * carry runtime notifications alongside the saved credentials and timing configuration.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.fs.Persist;

/**
 * The program-wide state: the account's credentials and the timing device setup, kept on disk.
 */
public class GlobalState {
    private static final Persist<GlobalState> persist = new Persist<>("dormerix", GlobalState.class);
    private static GlobalState instance;

    public String deviceCode;
    public String token;
    public AutoTimingConfig autoTimingConfig;

    public final transient EventBus<AppEvent> eventBus = new EventBus<>();
    public final transient EventBus<AutoTimingConfig> timingConfigEventBus = new EventBus<>();

    /**
     * Synchronized so that two threads making the first call cannot both load and end up holding
     * different instances.
     */
    public static synchronized GlobalState getInstance() {
        if (instance == null) {
            instance = persist.load("global");
            if (instance == null) {
                instance = new GlobalState();
            }
        }
        return instance;
    }

    public void save() {
        persist.save(this, "global", false);
    }
}
