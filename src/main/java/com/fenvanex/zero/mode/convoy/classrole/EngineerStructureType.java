/*
 * Fixed catalogue of structures the engineer can build. Each constant carries a resource id, which
 * also names its template files, title and description translation keys, a cost, a maximum health,
 * a per-owner limit and a hackable flag. byId maps free text back to a constant.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import java.util.Locale;

/** Structures the Engineer can build. */
public enum EngineerStructureType {
    LOW_COVER("low_cover", "screen.lozariszero.engineer.low_cover",
            "screen.lozariszero.engineer.low_cover.desc", 20, 150, 3, false),
    BARRICADE("barricade", "screen.lozariszero.engineer.barricade",
            "screen.lozariszero.engineer.barricade.desc", 35, 260, 3, false),
    CORNER_COVER("corner_cover", "screen.lozariszero.engineer.corner_cover",
            "screen.lozariszero.engineer.corner_cover.desc", 40, 280, 2, false),
    TURRET("turret", "screen.lozariszero.engineer.turret",
            "screen.lozariszero.engineer.turret.desc", 60, 140, 1, true),
    SUPPLY_STATION("supply_station", "screen.lozariszero.engineer.supply_station",
            "screen.lozariszero.engineer.supply_station.desc", 35, 120, 1, true);

    private final String id;
    private final String titleKey;
    private final String descriptionKey;
    private final int cost;
    private final int maximumHealth;
    private final int perOwnerLimit;
    private final boolean hackable;

    EngineerStructureType(String id, String titleKey, String descriptionKey, int cost,
                          int maximumHealth, int perOwnerLimit, boolean hackable) {
        this.id = id;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        // Clamps the numbers so that cost is never negative and health and the per-owner limit are
        // at least 1.
        this.cost = Math.max(0, cost);
        this.maximumHealth = Math.max(1, maximumHealth);
        this.perOwnerLimit = Math.max(1, perOwnerLimit);
        this.hackable = hackable;
    }

    public String id() {
        return id;
    }

    public String titleKey() {
        return titleKey;
    }

    public String descriptionKey() {
        return descriptionKey;
    }

    public int cost() {
        return cost;
    }

    public int maximumHealth() {
        return maximumHealth;
    }

    public int perOwnerLimit() {
        return perOwnerLimit;
    }

    public boolean hackable() {
        return hackable;
    }

    /**
     * Matches the trimmed, lower-cased text against each id and each lower-cased constant name.
     * For example, " Low_Cover " and "LOW_COVER" both resolve to LOW_COVER. Null, blank or
     * unmatched text falls back to BARRICADE, the same default that EngineerStructureLayout uses
     * for a null type.
     */
    public static EngineerStructureType byId(String id) {
        if (id == null || id.isBlank()) {
            return BARRICADE;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (EngineerStructureType value : values()) {
            if (value.id.equals(normalized) || value.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return value;
            }
        }
        return BARRICADE;
    }
}
