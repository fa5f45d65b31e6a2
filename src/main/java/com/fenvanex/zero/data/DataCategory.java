package com.fenvanex.zero.data;

/**
 * One folder of JSON definitions under the data root. Declaration order is the order in which
 * categories are loaded, listed and sorted in reports.
 */
public enum DataCategory {
    MAPS("maps", "Maps"),
    MODES("modes", "Modes"),
    SHOP("shop", "Shop"),
    ROTATIONS("rotations", "Rotations"),
    NPC_SPAWNS("npc_spawns", "NPC spawns");

    private final String directoryName;
    private final String displayName;

    DataCategory(String directoryName, String displayName) {
        this.directoryName = directoryName;
        this.displayName = displayName;
    }

    /** The folder name under DataPaths.root(), also the name typed in /lz data list. */
    public String directoryName() {
        return directoryName;
    }

    public String displayName() {
        return displayName;
    }
}
