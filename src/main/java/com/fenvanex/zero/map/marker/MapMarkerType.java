/*
 * Lists the marker kinds; each pairs the name used to look it up with the prefix MapMarkerStore
 * uses when it builds new marker IDs. Every current entry uses the same word for both.
 */
package com.fenvanex.zero.map.marker;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** Marker kinds, each with its command name and generated marker ID prefix. */
public enum MapMarkerType {
    PLAYER_SPAWN("spawn", "spawn"),
    SPECTATOR("spectator", "spectator"),
    SHOP("shop", "shop"),
    NPC("npc", "npc"),
    OBJECTIVE("objective", "objective"),
    COVER("cover", "cover"),
    PATROL("patrol", "patrol"),
    CONVOY("convoy", "convoy");

    private final String commandName;
    private final String idPrefix;

    MapMarkerType(String commandName, String idPrefix) {
        this.commandName = commandName;
        this.idPrefix = idPrefix;
    }

    public String commandName() {
        return commandName;
    }

    public String idPrefix() {
        return idPrefix;
    }

    /**
     * The lookup trims and lowercases the name before an exact match, so " Spawn " finds
     * PLAYER_SPAWN. A null or unknown name gives an empty result.
     */
    public static Optional<MapMarkerType> fromCommandName(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        return Arrays.stream(values())
                .filter(type -> type.commandName.equals(normalized))
                .findFirst();
    }
}
