package com.dormerix.timer.server;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventState;

public class ServerManager {
    // Starts the on-site server for the event; null if it could not start.
    public static OnSiteServer create(EventState eventState) {
        // Throwable is caught, so errors as well as exceptions end in a logged null.
        try {
            return new OnSiteServer(eventState);
        } catch (Throwable e) {
            Logger.log("ServerManager", "Failed to start the on-site server.", e);
            return null;
        }
    }
}
