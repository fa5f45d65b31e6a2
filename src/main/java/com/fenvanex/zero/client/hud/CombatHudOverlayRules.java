/*
 * Sorts GUI overlay ids, given as namespace and path, into the groups the combat HUD hides. Both
 * parts are trimmed and lower-cased with Locale.ROOT and null counts as empty, so matching ignores
 * case and surrounding spaces; most checks are substring tests on the path.
 */
package com.fenvanex.zero.client.hud;

import java.util.Locale;

public final class CombatHudOverlayRules {
    public static boolean isFood(String namespace, String path) {
        String normalized = normalize(path);
        // The namespace is ignored; any path containing "food" or "hunger" matches, which already
        // covers "food_level".
        return normalized.equals("food_level") || normalized.contains("food") || normalized.contains("hunger");
    }

    public static boolean isForeignInteractionHint(String namespace, String path) {
        String normalizedNamespace = normalize(namespace);
        String normalizedPath = normalize(path);
        // Only the "tacz" namespace qualifies; a path then needs to contain "interact_key", which
        // both exact names do as well.
        if (!normalizedNamespace.equals("tacz")) return false;
        return normalizedPath.equals("tac_interact_key_overlay")
                || normalizedPath.equals("interact_key_overlay")
                || normalizedPath.contains("interact_key");
    }

    public static boolean suppress(String namespace, String path,
                                   boolean showCustomVitals, boolean showCompactHotbar) {
        String normalized = normalize(path);
        // A blank or null path is never suppressed.
        if (normalized.isBlank()) return false;
        // Food and experience overlays are suppressed whatever the two flags say.
        if (isFood(namespace, path) || normalized.contains("experience")) return true;
        if (showCustomVitals && isSurvivalVitals(normalized)) return true;
        // The compact hotbar hides the hotbar itself and any path containing "item_name".
        return showCompactHotbar && (normalized.equals("hotbar") || normalized.contains("item_name"));
    }

    private static boolean isSurvivalVitals(String path) {
        // The substring "armor" already covers "armor_level"; "armour" catches the other spelling.
        return path.equals("player_health") || path.contains("health_level")
                || path.equals("armor_level") || path.contains("armour") || path.contains("armor");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private CombatHudOverlayRules() {
    }
}
