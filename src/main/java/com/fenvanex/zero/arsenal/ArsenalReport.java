/*
 * Immutable arsenal counters plus notes; the compact constructor turns null notes into an empty
 * list and copies any other list into an unmodifiable one.
 */
package com.fenvanex.zero.arsenal;

import java.util.List;

public record ArsenalReport(int detectedGuns, int competitiveGuns, int experimentalGuns, int tacticalGearItems,
                            int functionalArmorItems, int cosmeticGearItems, int armorProfiles,
                            int userOverrides, int migratedOverrides, int quarantinedOverrides,
                            List<String> notes) {
    public ArsenalReport {
        notes = notes == null ? List.of() : List.copyOf(notes);
    }
}
