/*
 * Translates legacy message strings between Russian and English, using a JSON table read once from
 * a classpath resource when the class loads. translate picks the direction from the language code.
 * Russian targets get English-to-Russian substitution, but only if the text has Latin letters.
 * Other targets get Russian-to-English substitution, but only if the text has Cyrillic letters.
 * Substitution copies § formatting codes untouched and replaces phrases inside the text between
 * them, longest phrase first, respecting word boundaries. translateExact instead looks up the
 * whole string. The component overloads wrap the result, with "en_us" as the fallback language.
 */
package com.fenvanex.zero.localization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvanex.zero.FenvanexZero;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LocalizedText {
    private static final String RESOURCE = "/assets/lozariszero/i18n/legacy_messages.json";
    /**
     * If the resource is missing or fails to load, the table is empty. In that case every
     * translation returns its input unchanged.
     */
    private static final TranslationTable TABLE = load();

    public static Component component(ServerPlayer player, String raw) {
        // A null player falls back to "en_us".
        return Component.m_237113_(translate(raw, player == null ? "en_us" : player.getLanguage()));
    }

    public static Component component(CommandSourceStack source, String raw) {
        // Only a source whose m_81373_ value is a ServerPlayer uses that player's language. Every
        // other source is answered in "en_us".
        if (source != null && source.m_81373_() instanceof ServerPlayer player) {
            return component(player, raw);
        }
        return Component.m_237113_(translate(raw, "en_us"));
    }

    public static Component component(String languageCode, String raw) {
        return Component.m_237113_(translate(raw, languageCode));
    }

    public static String translate(String raw, String languageCode) {
        if (raw == null || raw.isEmpty()) {
            // Null becomes "" and an empty string is returned as is. This guard keeps the later
            // scans from working on null.
            return raw == null ? "" : raw;
        }

        // Any code that starts with "ru" after normalizing counts as Russian; for example "RU-ru"
        // becomes "ru_ru".
        boolean russian = normalizeLanguage(languageCode).startsWith("ru");
        if (russian) {
            if (!containsLatin(raw)) {
                return raw;
            }
            return replaceKeepingFormatting(raw, TABLE.enToRu());
        }

        if (!containsCyrillic(raw)) {
            return raw;
        }
        return replaceKeepingFormatting(raw, TABLE.ruToEn());
    }

    public static String translateExact(String raw, String languageCode) {
        if (raw == null || raw.isEmpty()) {
            return raw == null ? "" : raw;
        }

        boolean russian = normalizeLanguage(languageCode).startsWith("ru");
        // The key is the whole raw string, including any § codes, so partial text never matches.
        // With no entry, the input comes back unchanged.
        Map<String, String> exact = russian ? TABLE.enToRuExact() : TABLE.ruToEnExact();
        String translated = exact.get(raw);
        return translated == null ? raw : translated;
    }

    public static String normalizeLanguage(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return "en_us";
        }
        // For example, " EN-US " becomes "en_us". Null or blank input becomes "en_us".
        return languageCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * A § followed by any character is copied as a two-character pair and ends the current
     * segment. Each segment is translated on its own, so a phrase can never match across a
     * formatting code. For example, "§aHello §lworld" translates "Hello " and "world" separately.
     * A lone § at the very end stays inside the last segment.
     */
    private static String replaceKeepingFormatting(String raw, List<Entry> entries) {
        StringBuilder result = new StringBuilder(raw.length() + 16);
        int segmentStart = 0;
        int index = 0;

        while (index < raw.length()) {
            if (raw.charAt(index) == '§' && index + 1 < raw.length()) {
                if (segmentStart < index) {
                    result.append(replaceSegment(raw.substring(segmentStart, index), entries));
                }
                result.append(raw, index, index + 2);
                index += 2;
                segmentStart = index;
                continue;
            }
            index++;
        }

        if (segmentStart < raw.length()) {
            result.append(replaceSegment(raw.substring(segmentStart), entries));
        }
        return result.toString();
    }

    private static String replaceSegment(String text, List<Entry> entries) {
        if (text.isEmpty()) {
            return text;
        }

        String current = text;
        // The entries come sorted longest source first, so a long phrase is replaced before any
        // shorter phrase it contains. Each entry works on the output of the ones before it.
        for (Entry entry : entries) {
            if (current.contains(entry.source())) {
                current = replaceBoundaryAware(current, entry.source(), entry.translation());
            }
        }
        return current;
    }

    private static String replaceBoundaryAware(String text, String source, String translation) {
        if (source.isEmpty()) {
            return text;
        }

        // A boundary is only checked on a side where the source itself starts or ends with a word
        // character. For example, source "gun" is not replaced inside "guns", but a source ending
        // in a space needs no check on the right.
        boolean requireLeftBoundary = isWordCharacter(source.charAt(0));
        boolean requireRightBoundary = isWordCharacter(source.charAt(source.length() - 1));
        // The builder stays null until the first accepted match. When nothing matches, the
        // original string is returned without being copied.
        StringBuilder result = null;
        int searchFrom = 0;
        int copyFrom = 0;

        while (true) {
            int index = text.indexOf(source, searchFrom);
            if (index < 0) {
                if (result == null) {
                    return text;
                }
                result.append(text, copyFrom, text.length());
                return result.toString();
            }

            int end = index + source.length();
            boolean leftAllowed = !requireLeftBoundary
                    || index == 0
                    || !isWordCharacter(text.charAt(index - 1));
            boolean rightAllowed = !requireRightBoundary
                    || end == text.length()
                    || !isWordCharacter(text.charAt(end));

            if (leftAllowed && rightAllowed) {
                if (result == null) {
                    result = new StringBuilder(text.length() + 16);
                }
                result.append(text, copyFrom, index).append(translation);
                copyFrom = end;
                // Searching resumes after the replaced text. The inserted translation is never
                // rescanned by the same entry.
                searchFrom = end;
            } else {
                // A rejected match moves ahead by only one character, so a valid occurrence that
                // overlaps it is still found.
                searchFrom = index + 1;
            }
        }
    }

    private static boolean isWordCharacter(char value) {
        // Character.isLetterOrDigit also accepts Cyrillic letters, so the boundary rules work the
        // same in both directions.
        return Character.isLetterOrDigit(value) || value == '_';
    }

    private static boolean containsCyrillic(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The check covers the basic block А through я plus Ё and ё. Other Cyrillic characters
            // do not trigger Russian-to-English substitution.
            if ((c >= '\u0410' && c <= '\u044F') || c == '\u0401' || c == '\u0451') {
                return true;
            }
        }
        return false;
    }

    private static boolean containsLatin(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                return true;
            }
        }
        return false;
    }

    private static TranslationTable load() {
        try (InputStream stream = LocalizedText.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                FenvanexZero.LOGGER.error("Missing localization compatibility resource {}", RESOURCE);
                return TranslationTable.empty();
            }

            JsonObject root = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    JsonObject.class
            );
            // readMap accepts a null root, which Gson returns for an empty document, and then
            // yields empty maps.
            Map<String, String> ruToEn = readMap(root, "ru_to_en");
            Map<String, String> enToRu = readMap(root, "en_to_ru");
            return new TranslationTable(
                    toEntries(ruToEn),
                    toEntries(enToRu),
                    Map.copyOf(ruToEn),
                    Map.copyOf(enToRu)
            );
        } catch (Exception exception) {
            FenvanexZero.LOGGER.error("Unable to load localization compatibility resource {}", RESOURCE, exception);
            return TranslationTable.empty();
        }
    }

    private static Map<String, String> readMap(JsonObject root, String key) {
        if (root == null || !root.has(key) || !root.get(key).isJsonObject()) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(key).entrySet()) {
            // Only non-empty keys with primitive values are kept, and numbers or booleans are
            // stored as their string form. JSON null values and nested objects are skipped.
            if (entry.getKey() != null
                    && !entry.getKey().isEmpty()
                    && entry.getValue().isJsonPrimitive()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return values;
    }

    private static List<Entry> toEntries(Map<String, String> values) {
        List<Entry> entries = new ArrayList<>(values.size());
        values.forEach((source, translation) -> entries.add(new Entry(source, translation)));
        // List.sort is stable, so entries of equal length keep their order from the file.
        entries.sort(Comparator.comparingInt((Entry entry) -> entry.source().length()).reversed());
        return List.copyOf(entries);
    }

    private LocalizedText() {
    }

    private record Entry(String source, String translation) {
    }

    /**
     * Each direction is held twice: as a longest-first list for phrase substitution and as a map
     * for whole-string lookup.
     */
    private record TranslationTable(
            List<Entry> ruToEn,
            List<Entry> enToRu,
            Map<String, String> ruToEnExact,
            Map<String, String> enToRuExact
    ) {
        static TranslationTable empty() {
            return new TranslationTable(List.of(), List.of(), Map.of(), Map.of());
        }
    }
}
