package com.fenvanex.zero.playerclass;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The "parkour" object of a class JSON: a profile (full, limited or disabled) and, for limited,
 * the ParCool actions the class may not use.
 */
public record ClassParkourDefinition(
        String profile,
        List<String> blockedActions
) {
    /**
     * The profile is trimmed but keeps its case; null or blank means "full". An unknown profile,
     * "Full" included, is kept, so PlayerClassRegistry can report it. Blocked actions go through
     * normalizeAction; blank entries and repeats are dropped.
     */
    public ClassParkourDefinition {
        profile = profile == null || profile.isBlank() ? "full" : profile.trim();
        blockedActions = blockedActions == null ? List.of() : blockedActions.stream()
                .filter(Objects::nonNull)
                .map(ClassParkourDefinition::normalizeAction)
                .filter(action -> !action.isEmpty())
                .distinct()
                .toList();
    }

    public static ClassParkourDefinition full() {
        return new ClassParkourDefinition("full", List.of());
    }

    /**
     * Turns a ParCool action class name or a JSON entry into one snake_case form: "HorizontalWallRun",
     * "horizontal-wall-run" and " horizontal_wall_run " all give "horizontal_wall_run". Null gives
     * "".
     */
    public static String normalizeAction(String action) {
        if (action == null) {
            return "";
        }
        String trimmed = action.trim();
        StringBuilder builder = new StringBuilder(trimmed.length() + 8);
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            // A capital that follows a lowercase letter or digit starts a new word.
            if (Character.isUpperCase(character) && index > 0
                    && (Character.isLowerCase(trimmed.charAt(index - 1)) || Character.isDigit(trimmed.charAt(index - 1)))) {
                builder.append('_');
            }
            builder.append(character == '-' || Character.isWhitespace(character) ? '_' : character);
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }
}
