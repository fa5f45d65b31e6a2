// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only the members that the mod calls.
// Translates through the client's selected language: assets/lozariszero/lang/<code>.json over en_us.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class I18n {
    private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

    // get: the translation of the key formatted with the arguments, or the key itself when missing
    public static String m_118938_(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    // The text a Component shows on this client. The stand-in Component keeps a translatable's key
    // as its text, so a text that is a key of the language table shows its translation.
    public static String plain(Component component) {
        String text = component == null ? "" : component.getString();
        return exists(text) ? m_118938_(text) : text;
    }

    public static boolean exists(String key) {
        return table().containsKey(key);
    }

    private static Map<String, String> table() {
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        return TABLES.computeIfAbsent(language, code -> {
            Map<String, String> table = new HashMap<>(load("en_us"));
            if (!code.equals("en_us")) table.putAll(load(code));
            return table;
        });
    }

    private static Map<String, String> load(String code) {
        Map<String, String> entries = new HashMap<>();
        InputStream in = I18n.class.getResourceAsStream("/assets/lozariszero/lang/" + code + ".json");
        if (in == null) return entries;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad language file " + code + ".json", e);
        }
        return entries;
    }
}
