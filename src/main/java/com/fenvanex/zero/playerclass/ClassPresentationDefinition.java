/*
 * Normalizes how a player class is presented: a role text, four ratings kept within 1 to 5, and an
 * accent key from a fixed set. defaults supplies fixed values for the heavy, medium and light
 * class ids, with a neutral fallback for any other id.
 */
package com.fenvanex.zero.playerclass;

import java.util.Locale;

public record ClassPresentationDefinition(String role, int protection, int mobility, int firepower,
        int range, String accent) {

    public ClassPresentationDefinition {
        role = role == null ? "" : role.trim();
        protection = clamp(protection);
        mobility = clamp(mobility);
        firepower = clamp(firepower);
        range = clamp(range);
        accent = normalizeAccent(accent);
    }

    public static ClassPresentationDefinition defaults(String rawClassId) {
        // The id is trimmed and lower-cased, so " Heavy" picks the heavy preset, while null or an
        // unknown id gets the neutral default.
        String classId = rawClassId == null ? "" : rawClassId.trim().toLowerCase(Locale.ROOT);
        return switch (classId) {
            case "heavy" -> new ClassPresentationDefinition(
                    "Удержание позиции и подавление", 5, 1, 5, 3, "heavy");
            case "medium" -> new ClassPresentationDefinition(
                    "Универсальный штурмовик", 3, 3, 4, 4, "medium");
            case "light" -> new ClassPresentationDefinition(
                    "Фланги и быстрые атаки", 2, 5, 3, 2, "light");
            default -> new ClassPresentationDefinition(
                    "Боевой класс", 3, 3, 3, 3, "neutral");
        };
    }

    private static int clamp(int value) {
        // Zero or negative ratings become 3 before clamping, so 0 and -2 both give 3, and 9 gives
        // 5.
        return Math.max(1, Math.min(5, value <= 0 ? 3 : value));
    }

    private static String normalizeAccent(String value) {
        // Null becomes neutral, and a known key in any case or spacing is kept, so " RED " gives
        // "red".
        String normalized = value == null ? "neutral" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "heavy",
                 "medium",
                 "light",
                 "neutral", "red", "blue" -> normalized;
            // Any accent outside the listed keys falls back to neutral.
            default -> "neutral";
        };
    }
}
