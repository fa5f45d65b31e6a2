package com.fenvanex.zero.map.placement;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * How a snapshot is pasted. EXACT writes every cell, air included. MERGE skips the snapshot's air,
 * and SAFE also only fills cells that are air in the world, so nothing existing is replaced.
 */
public enum MapPlacementMode {
    EXACT("exact"),
    MERGE("merge"),
    SAFE("safe");

    private final String commandName;

    MapPlacementMode(String commandName) {
        this.commandName = commandName;
    }

    /** The word typed in /lz paste and stored in deployment records. */
    public String commandName() {
        return commandName;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " Merge " gives MERGE. Null or unknown names give
     * empty.
     */
    public static Optional<MapPlacementMode> fromCommandName(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(mode -> mode.commandName.equals(normalized))
                .findFirst();
    }
}
