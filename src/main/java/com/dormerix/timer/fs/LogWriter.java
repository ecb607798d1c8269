/*
 * Each write builds the line with Gson and the current local time, creates the data folder if
 * needed, and then appends the line, creating the file on first use. Calls are synchronized per
 * writer, so concurrent calls on one writer do not mix their lines. I/O errors surface as
 * UncheckedIOException.
 */
package com.dormerix.timer.fs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Appends one line per item (time, class, JSON) to <name>.log in the data folder.
 */
public class LogWriter {
    private static final Gson gson = new Gson();
    private final String name;

    public LogWriter(String name) {
        this.name = name;
    }

    public synchronized void write(Object item) {
        String line = LocalDateTime.now() + " " + item.getClass().getSimpleName() + " " + gson.toJson(item) + "\n";
        try {
            Files.createDirectories(Persist.getDataDir());
            Files.writeString(Persist.getDataDir().resolve(name + ".log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
