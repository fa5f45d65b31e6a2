/*
 * Scans every .json file under the shop folder of the data root in sorted order and validates each
 * with looksLikeShopItem. Files that fail to parse or validate are copied to backups/shop and then
 * moved into quarantine/shop. Valid files that still carry the legacy sourceItemId field are
 * backed up, rewritten with that value moved into gunId or itemId, and replaced through a
 * temporary file. Backup and quarantine paths keep each file's path relative to shop, and unique
 * picks a free name so that no earlier copy is overwritten.
 */
package com.fenvanex.zero.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/** Migrates legacy shop overrides and quarantines invalid ones. */
public final class ShopOverrideMaintenance {
    /**
     * messages gets one line for each quarantined file or failed move, so it is empty when every
     * file was valid.
     */
    public record Result(int migrated, int quarantined, List<String> messages) {}
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Allowed values of the trimmed, lowercased "type" field; any other type sends the file to
     * quarantine.
     */
    private static final Set<String> TYPES = Set.of(
            "tacz_gun", "tacz_ammo", "lrtactical_throwable", "armor", "grenade", "item", "equipment");
    public static Result prepare(Path dataRoot) {
        Path shop = dataRoot.resolve("shop");
        // A missing shop folder is not an error, so the result is empty counts and no messages.
        if (Files.notExists(shop)) return new Result(0, 0, List.of());
        int migrated = 0, quarantined = 0;
        ArrayList<String> messages = new ArrayList<>();
        List<Path> files;
        // Files.walk recurses into subfolders and must be closed, hence try-with-resources;
        // sorting gives a fixed processing order.
        try (Stream<Path> stream = Files.walk(shop)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted().toList();
        } catch (IOException | UncheckedIOException exception) {
            // Errors raised while the walk is iterated arrive as UncheckedIOException, so both
            // kinds abandon the whole pass with zero counts.
            return new Result(0, 0, List.of("Не удалось проверить папку shop: " + exception.getMessage()));
        }
        for (Path file : files) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject() || !looksLikeShopItem(parsed.getAsJsonObject())) {
                    Path target = quarantine(dataRoot, shop, file); quarantined++;
                    messages.add(file.getFileName() + " помещён в карантин: " + target); continue;
                }
                JsonObject object = parsed.getAsJsonObject();
                // The backup is taken before the rewrite, so the text as it was before migration
                // survives even if the write fails.
                if (migrateLegacySource(object)) {
                    backup(dataRoot, shop, file, "pre-buy2");
                    // The output is pretty-printed with a trailing line separator, so the file's
                    // original formatting is not kept.
                    String updated = GSON.toJson(object) + System.lineSeparator();
                    writeAtomic(file, updated); migrated++;
                }
            } catch (RuntimeException | IOException exception) {
                try {
                    Path target = quarantine(dataRoot, shop, file); quarantined++;
                    messages.add(file.getFileName() + " помещён в карантин: " + target);
                } catch (IOException moveException) {
                    messages.add("Не удалось изолировать " + file + ": " + moveException.getMessage());
                }
            }
        }
        if (quarantined > 0) FenvanexZero.LOGGER.warn("FenvanexZERO isolated {} invalid shop override(s); native arsenal remains active. {}", quarantined, String.join(" | ", messages));
        if (migrated > 0) FenvanexZero.LOGGER.info("FenvanexZERO migrated {} legacy BUY-1 override(s) to explicit source fields", migrated);
        return new Result(migrated, quarantined, List.copyOf(messages));
    }

    private static boolean looksLikeShopItem(JsonObject object) {
        // id and category must start with a lowercase letter or digit, followed by up to 63
        // lowercase letters, digits, '_', '.' or '-'; "ak-47.v2" passes and "AK47" fails.
        if (!text(object, "id") || !object.get("id").getAsString().matches("[a-z0-9][a-z0-9_.-]{0,63}")
                || !text(object, "displayName") || !text(object, "type") || !text(object, "category")) return false;
        String type = object.get("type").getAsString().trim().toLowerCase(Locale.ROOT);
        if (!TYPES.contains(type) || !object.get("category").getAsString().matches("[a-z0-9][a-z0-9_.-]{0,63}")) return false;
        if (!object.has("price") || !object.get("price").isJsonPrimitive()) return false;
        // getAsInt throws on non-numeric or out-of-range values, which are treated as invalid
        // instead of escaping.
        try { if (object.get("price").getAsInt() < 0) return false; } catch (RuntimeException exception) { return false; }
        boolean legacy = text(object, "sourceItemId");
        return switch (type) {
            case "tacz_gun", "tacz_ammo" -> legacy || text(object, "gunId");
            // && binds tighter than ||, so other types need a sourceItemId, an itemId, or an
            // armorProfileId together with a non-empty itemIds array.
            default -> legacy || text(object, "itemId") || text(object, "armorProfileId") && object.has("itemIds")
                    && object.get("itemIds").isJsonArray() && object.getAsJsonArray("itemIds").size() > 0;
        };
    }

    /**
     * Returns true whenever sourceItemId exists, even if the target field is already set, in which
     * case that value is kept. Example: type " TACZ_Ammo " with sourceItemId "tacz:556" and no
     * gunId gains gunId "tacz:556".
     */
    private static boolean migrateLegacySource(JsonObject object) {
        if (!text(object, "sourceItemId")) return false;
        String source = object.get("sourceItemId").getAsString().trim();
        String type = text(object, "type") ? object.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        // Guns and ammo take the legacy source as gunId, everything else as itemId
        String target = type.equals("tacz_gun") || type.equals("tacz_ammo") ? "gunId" : "itemId";
        if (!text(object, target)) object.addProperty(target, source);
        object.remove("sourceItemId");
        return true;
    }

    /**
     * Any non-blank primitive counts, so numbers and booleans pass; null, arrays and objects do
     * not.
     */
    private static boolean text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() && !object.get(key).getAsString().trim().isEmpty();
    }

    private static Path quarantine(Path root, Path shop, Path source) throws IOException {
        backup(root, shop, source, "invalid");
        Path relative = shop.relativize(source);
        // Example: shop/rifles/ak.JSON moves to quarantine/shop/rifles/ak.invalid.json, or to
        // 2-ak.invalid.json if that name is taken.
        String name = relative.getFileName().toString().replaceFirst("(?i)\\.json$", "") + ".invalid.json";
        Path parent = relative.getParent() == null ? root.resolve("quarantine/shop") : root.resolve("quarantine/shop").resolve(relative.getParent());
        Files.createDirectories(parent);
        Path target = unique(parent.resolve(name));
        return Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void backup(Path root, Path shop, Path source, String reason) throws IOException {
        Path relative = shop.relativize(source);
        Path parent = relative.getParent() == null ? root.resolve("backups/shop") : root.resolve("backups/shop").resolve(relative.getParent());
        Files.createDirectories(parent);
        // ISO instants contain colons, which are replaced by hyphens so the stamp can be used in
        // file names.
        String stamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now()).replace(':', '-');
        String name = relative.getFileName().toString().replaceFirst("(?i)\\.json$", "") + "." + reason + "." + stamp + ".bak.json";
        Files.copy(source, unique(parent.resolve(name)), StandardCopyOption.COPY_ATTRIBUTES);
    }

    // Prefixes a counter to the file name until a free path is found
    private static Path unique(Path preferred) {
        if (Files.notExists(preferred)) return preferred;
        String name = preferred.getFileName().toString();
        // Tries the prefixes 2 to 9999 in turn and then falls back to a nanoTime prefix.
        for (int index = 2; index < 10_000; index++) {
            Path candidate = preferred.resolveSibling(index + "-" + name);
            if (Files.notExists(candidate)) return candidate;
        }
        return preferred.resolveSibling(System.nanoTime() + "-" + name);
    }

    private static void writeAtomic(Path target, String content) throws IOException {
        // The temporary file sits next to the target, so the move stays on the same file system.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private ShopOverrideMaintenance() {}
}
