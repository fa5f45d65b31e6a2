/*
 * Holds the four armor piece item ids of a class, normalized to trimmed lower-case text with null
 * turned into an empty string.
 */
package com.fenvanex.zero.playerclass;

import java.util.List;
import java.util.Locale;

public record ClassArmorDefinition(String head, String chest, String legs, String feet) {

    public ClassArmorDefinition {
        head = safe(head);
        chest = safe(chest);
        legs = safe(legs);
        feet = safe(feet);
    }

    /**
     * Keeps the head, chest, legs, feet order but skips blank pieces, so a class with only a chest
     * piece yields a one-element list.
     */
    public List<String> itemIds() {
        return List.of(head, chest, legs, feet).stream().filter(v -> !v.isBlank()).toList();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
