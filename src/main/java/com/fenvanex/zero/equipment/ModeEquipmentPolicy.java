/*
 * Names the three ways a mode can hand out equipment. Each has a stored id and three flags that
 * callers read to decide whether classes, a per-round inventory and managed drops apply. parse
 * maps loose text onto one of them, and every id it stores is among the words parse accepts.
 */
package com.fenvanex.zero.equipment;

import java.util.Locale;

public enum ModeEquipmentPolicy {

    CLASS_LOADOUT("class_loadout", true, false, false),
    ROUND_BUY("round_buy", false, true, true),
    CUSTOM("custom", false, false, false);

    private final String id;

    private final boolean usesClasses;

    private final boolean usesRoundInventory;

    private final boolean allowsManagedDrops;

    ModeEquipmentPolicy(

            final String id,

            final boolean usesClasses,

            final boolean usesRoundInventory,

            final boolean allowsManagedDrops) {

        this.id = id;

        this.usesClasses = usesClasses;

        this.usesRoundInventory = usesRoundInventory;

        this.allowsManagedDrops = allowsManagedDrops;

    }

    public String id() {

        return id;

    }

    public boolean usesClasses() {

        return usesClasses;

    }

    public boolean usesRoundInventory() {

        return usesRoundInventory;

    }

    public boolean allowsManagedDrops() {

        return allowsManagedDrops;

    }

    /**
     * Trims and lowercases with Locale.ROOT before matching, so " Economy " gives ROUND_BUY. Null
     * input becomes the empty string and, like any unmatched text, yields null rather than a
     * default policy.
     */
    public static ModeEquipmentPolicy parse(final String raw) {

        final String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);

        return switch (value) {

            case "class", "classes", "class_loadout", "loadout" -> CLASS_LOADOUT;

            case "round", "round_buy", "buy", "economy" -> ROUND_BUY;

            case "custom" -> CUSTOM;

            default -> null;

        };

    }

}
