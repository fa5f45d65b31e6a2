package com.fenvanex.zero.integration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Stable TaCZ fire-mode selection. */
final class TaczFireModeRules {
    /**
     * Normalizes the given modes and returns AUTO when it is preferred and
     * present, otherwise the first known mode, or an empty string.
     */
    static String select(List<String> rawModes, boolean preferAutomatic) {
        // Null or empty input, or input with only null, blank or UNKNOWN entries, gives "".
        if (rawModes == null || rawModes.isEmpty()) {
            return "";
        }
        // LinkedHashSet drops duplicates but keeps first-seen order. For example, [" semi",
        // "auto", "SEMI"] gives SEMI then AUTO: AUTO if preferred, else SEMI.
        LinkedHashSet<String> modes = new LinkedHashSet<>();
        for (String rawMode : rawModes) {
            if (rawMode == null) {
                continue;
            }
            String mode = rawMode.trim().toUpperCase(Locale.ROOT);
            if (!mode.isBlank() && !"UNKNOWN".equals(mode)) {
                modes.add(mode);
            }
        }
        if (preferAutomatic && modes.contains("AUTO")) {
            return "AUTO";
        }
        return modes.stream().findFirst().orElse("");
    }

    private TaczFireModeRules() {
    }
}
