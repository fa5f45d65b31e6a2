/*
 * Maps a game mode's equipment policy string to a ModeEquipmentPolicy, falling back on whether the
 * mode is round-based.
 */
package com.fenvanex.zero.equipment;

import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.match.MatchModeSnapshot;

public final class ModeEquipmentPolicies {
    public static ModeEquipmentPolicy resolve(GameModeDefinition mode) {
        if (mode == null) {
            return ModeEquipmentPolicy.CUSTOM;
        }
        return resolve(mode.equipmentPolicy(), mode.roundBased());
    }

    public static ModeEquipmentPolicy resolve(MatchModeSnapshot mode) {
        if (mode == null) {
            return ModeEquipmentPolicy.CUSTOM;
        }
        return resolve(mode.equipmentPolicy(), mode.roundBased());
    }

    /**
     * A string that ModeEquipmentPolicy.parse cannot read gives ROUND_BUY for round-based modes
     * and CLASS_LOADOUT otherwise. A null mode gives CUSTOM, so CUSTOM comes only from a null mode
     * or an explicit parse.
     */
    public static ModeEquipmentPolicy resolve(String raw, boolean roundBased) {
        ModeEquipmentPolicy parsed = ModeEquipmentPolicy.parse(raw);
        if (parsed != null) {
            return parsed;
        }
        return roundBased ? ModeEquipmentPolicy.ROUND_BUY : ModeEquipmentPolicy.CLASS_LOADOUT;
    }

    public static String normalizedId(String raw, boolean roundBased) {
        return resolve(raw, roundBased).id();
    }

    private ModeEquipmentPolicies() {
    }
}
