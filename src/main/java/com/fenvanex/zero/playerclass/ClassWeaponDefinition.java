/*
 * Describes one loadout weapon: a gun id, magazine and reserve ammo, a slot and an optional preset
 * tag, all normalized on construction.
 */
package com.fenvanex.zero.playerclass;

import java.util.Locale;

public record ClassWeaponDefinition(String gunId,
        int magazineAmmo,
        int reserveAmmo,
        int slot,
        String preset) {

    /**
     * The four-argument form leaves the preset empty, which is what the null defaults elsewhere
     * use.
     */
    public ClassWeaponDefinition(String gunId, int magazineAmmo, int reserveAmmo, int slot) {
        this(gunId, magazineAmmo, reserveAmmo, slot, "");
    }

    public ClassWeaponDefinition {
        gunId = normalize(gunId);
        magazineAmmo = Math.max(0, magazineAmmo);
        reserveAmmo = Math.max(0, reserveAmmo);
        // The slot is kept within 0 to 8, so -1 becomes 0 and 12 becomes 8.
        slot = Math.max(0, Math.min(8, slot));
        preset = normalize(preset);
    }

    /**
     * A weapon counts as present only when its gun id is non-blank, so the empty default weapons
     * are absent.
     */
    public boolean present() {
        return !gunId.isBlank();
    }

    public boolean preset(String expected) {
        // The argument is normalized the same way as the stored preset, so " X " matches a stored
        // "x".
        return preset.equals(normalize(expected));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
