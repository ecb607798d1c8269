/*
 * Prints timestamped, tagged log lines: plain messages go to standard output, and messages with a
 * throwable go to standard error followed by its stack trace.
 */
package com.dormerix.timer;

import java.time.LocalDateTime;

public class Logger {

    public static synchronized void log(String tag, String msg) {
        System.out.println(LocalDateTime.now() + " [" + tag + "] " + msg);
    }

    public static synchronized void log(String tag, String msg, Throwable t) {
        System.err.println(LocalDateTime.now() + " [" + tag + "] " + msg);
        t.printStackTrace();
    }
}
