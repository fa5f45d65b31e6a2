// Stand-in for Minecraft's net.minecraft.locale.Language: the translation tables of the mod's lang files.
// The server side translates with en_us, as a dedicated server does; I18n picks the client's language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

    private Language() {
    }

    // The table of a language code laid over en_us.
    public static Map<String, String> table(String code) {
        return TABLES.computeIfAbsent(code, key -> {
            Map<String, String> table = new HashMap<>(load("en_us"));
            if (!key.equals("en_us")) table.putAll(load(key));
            return table;
        });
    }

    private static Map<String, String> load(String code) {
        Map<String, String> entries = new HashMap<>();
        InputStream in = Language.class.getResourceAsStream("/assets/lozariszero/lang/" + code + ".json");
        if (in == null) return entries;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad language file " + code + ".json", e);
        }
        return entries;
    }
}
