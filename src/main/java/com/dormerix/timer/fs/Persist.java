/*
 * Reads and writes objects of one class as JSON with Gson, one file per name under a prefix in the
 * data folder. load returns null when the file is absent and throws UncheckedIOException on read
 * errors. save rewrites the whole file; with onlyIfChanged it skips the write when the JSON equals
 * what this instance last wrote for that name.
 */
package com.dormerix.timer.fs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Keeps objects as JSON files named <prefix>-<name>.json in the data folder (setting dormerix.data.dir).
 */
public class Persist<T> {
    private static final Gson gson = new Gson();
    private final String prefix;
    private final Class<T> type;
    /**
     * The last JSON this instance wrote for each name. It starts empty, so the first save of each
     * name always writes, even when the file on disk already matches.
     */
    private final Map<String, String> lastSaved = new HashMap<>();

    public Persist(String prefix, Class<T> type) {
        this.prefix = prefix;
        this.type = type;
    }

    public static Path getDataDir() {
        return Path.of(System.getProperty("dormerix.data.dir", System.getProperty("user.home") + "/.dormerix-timer"));
    }

    private Path getPath(String name) {
        return getDataDir().resolve(prefix + "-" + name + ".json");
    }

    public T load(String name) {
        if (!exists(name)) {
            return null;
        }
        try {
            return gson.fromJson(Files.readString(getPath(name)), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void save(T object, String name, boolean onlyIfChanged) {
        String json = getJSON(object);
        if (onlyIfChanged && json.equals(lastSaved.get(name))) {
            return;
        }
        try {
            Files.createDirectories(getDataDir());
            Files.writeString(getPath(name), json);
            // Recorded only after a successful write, so a failed write is tried again by the next
            // save.
            lastSaved.put(name, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String name) {
        return Files.exists(getPath(name));
    }

    /** The names of the objects saved under this prefix. */
    public List<String> names() {
        try (Stream<Path> files = Files.list(getDataDir())) {
            // With prefix dormerix-mobile, the file dormerix-mobile-config.json yields the name
            // config. Files with other prefixes or extensions are skipped.
            return files.map(file -> file.getFileName().toString())
                    .filter(file -> file.startsWith(prefix + "-") && file.endsWith(".json"))
                    .map(file -> file.substring(prefix.length() + 1, file.length() - ".json".length()))
                    .sorted().toList();
        } catch (IOException e) {
            // A missing data folder, for example before anything has been saved, or any other
            // listing error gives an empty list.
            return List.of();
        }
    }

    public String getJSON(T object) {
        return gson.toJson(object);
    }
}
