/*
 * Persists per-id overrides of enabled, price and limit as a JSON object under "entries" in
 * arsenal_overrides.json. load parses the file into an ordered map and sets readFailure when
 * parsing stops early. update reloads, refuses to write after a failed read, merges one id and
 * rewrites the whole file through save, while reset deletes the file. Every non-private method
 * synchronizes on the class, so readFailure is set and then checked under one lock.
 */
package com.fenvanex.zero.arsenal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.DataPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

final class ArsenalControlStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = DataPaths.root().resolve("arsenal_overrides.json");

    /**
     * A null component means that field has no override; save omits it and load reads its absence
     * back as null.
     */
    record Entry(Boolean enabled, Integer price, Integer limit) {}

    /** What stopped the last load from reading the whole file, or null when it read it all. */
    private static Exception readFailure;

    static synchronized Map<String, Entry> load() {
        LinkedHashMap<String, Entry> result = new LinkedHashMap<>();
        // Cleared first so that a failure from an earlier load does not block a later successful
        // update.
        readFailure = null;
        // A missing file is not a failure: the result is an empty map with readFailure left null.
        if (Files.notExists(FILE)) return result;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject entries = root.has("entries") && root.get("entries").isJsonObject() ? root.getAsJsonObject("entries") : new JsonObject();
            entries.entrySet().forEach(entry -> {
                if (!entry.getValue().isJsonObject()) return;
                JsonObject value = entry.getValue().getAsJsonObject();
                Boolean enabled = value.has("enabled") ? value.get("enabled").getAsBoolean() : null;
                // Negative prices and limits read as 0, so -5 becomes 0; a non-numeric value
                // throws and ends the read.
                Integer price = value.has("price") ? Math.max(0, value.get("price").getAsInt()) : null;
                Integer limit = value.has("limit") ? Math.max(0, value.get("limit").getAsInt()) : null;
                result.put(entry.getKey(), new Entry(enabled, price, limit));
            });
        } catch (RuntimeException | IOException exception) {
            // Entries put before the failing one stay in the returned map, so the result can be
            // partial.
            readFailure = exception;
            FenvanexZero.LOGGER.warn("Unable to read arsenal command overrides; defaults remain active", exception);
        }
        return result;
    }

    static synchronized void update(String id, Boolean enabled, Integer price, Integer limit) throws IOException {
        // Reloads from disk so the change merges into the current file contents; a null argument
        // keeps that field's existing value. A file that can't be read in full is left untouched,
        // so saving the part that was read erases no override.
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(load());
        if (readFailure != null)
            throw new IOException("Unable to read arsenal command overrides; fix " + FILE.getFileName() + " or reset them", readFailure);
        // Example: stored (true, 100, null) plus update(id, null, -5, 3) stores (true, 0, 3).
        Entry current = entries.getOrDefault(id, new Entry(null, null, null));
        entries.put(id, new Entry(enabled == null ? current.enabled() : enabled,
                price == null ? current.price() : Integer.valueOf(Math.max(0, price)),
                limit == null ? current.limit() : Integer.valueOf(Math.max(0, limit))));
        save(entries);
    }

    static synchronized void reset() throws IOException {
        // After deletion load returns an empty map, so no id has any override.
        Files.deleteIfExists(FILE);
    }

    /**
     * Called only from update, which already holds the class lock; schemaVersion is written here
     * but load never checks it.
     */
    private static void save(Map<String, Entry> values) throws IOException {
        Files.createDirectories(FILE.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        JsonObject entries = new JsonObject();
        values.forEach((id, entry) -> {
            JsonObject object = new JsonObject();
            if (entry.enabled() != null) object.addProperty("enabled", entry.enabled());
            if (entry.price() != null) object.addProperty("price", entry.price());
            if (entry.limit() != null) object.addProperty("limit", entry.limit());
            entries.add(id, object);
        });
        root.add("entries", entries);
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        // The document is written to a sibling .tmp file first and then moved over the target, so
        // an interrupted write leaves the old file in place; the move is atomic where the file
        // system supports it.
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private ArsenalControlStore() {}
}
