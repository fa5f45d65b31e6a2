/*
 * Fixed copy of a game mode's settings held by a match, so it does not follow later changes to the
 * definition. The shorter constructors fill in defaults, and the from factory clamps raw
 * definition values before storing them.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;

public record MatchModeSnapshot(
        String id,
        String displayName,
        boolean enabled,
        String type,
        int minPlayers,
        int maxPlayers,
        int teamCount,
        int scoreLimit,
        int timeLimitSeconds,
        boolean roundBased,
        boolean respawnEnabled,
        boolean friendlyFire,
        boolean overtimeEnabled,
        int overtimeSeconds,
        String equipmentPolicy
) {
    /**
     * Overtime is off with zero seconds, and the equipment policy id is picked from roundBased:
     * round_buy for round modes and class_loadout otherwise.
     */
    public MatchModeSnapshot(String id, String displayName, boolean enabled, String type,
                             int minPlayers, int maxPlayers, int teamCount, int scoreLimit,
                             int timeLimitSeconds, boolean roundBased,
                             boolean respawnEnabled, boolean friendlyFire) {
        this(id, displayName, enabled, type, minPlayers, maxPlayers, teamCount, scoreLimit,
                timeLimitSeconds, roundBased, respawnEnabled, friendlyFire, false, 0,
                roundBased ? "round_buy" : "class_loadout");
    }

    /**
     * Uses the same default policy rule as the shorter constructor, but the caller supplies the
     * overtime values.
     */
    public MatchModeSnapshot(String id, String displayName, boolean enabled, String type,
                             int minPlayers, int maxPlayers, int teamCount, int scoreLimit,
                             int timeLimitSeconds, boolean roundBased,
                             boolean respawnEnabled, boolean friendlyFire,
                             boolean overtimeEnabled, int overtimeSeconds) {
        this(id, displayName, enabled, type, minPlayers, maxPlayers, teamCount, scoreLimit,
                timeLimitSeconds, roundBased, respawnEnabled, friendlyFire, overtimeEnabled,
                overtimeSeconds, roundBased ? "round_buy" : "class_loadout");
    }

    /**
     * Negative counts are clamped to zero, and maxPlayers is raised to at least the raw
     * minPlayers, so min 8 with max 4 yields max 8. The equipment policy id passes through
     * ModeEquipmentPolicies.normalizedId together with roundBased.
     */
    public static MatchModeSnapshot from(GameModeDefinition definition) {
        return new MatchModeSnapshot(
                definition.id(),
                definition.displayName(),
                definition.enabled(),
                definition.type(),
                Math.max(0, definition.minPlayers()),
                Math.max(definition.minPlayers(), definition.maxPlayers()),
                Math.max(0, definition.teamCount()),
                Math.max(0, definition.scoreLimit()),
                Math.max(0, definition.timeLimitSeconds()),
                definition.roundBased(),
                definition.respawnEnabled(),
                definition.friendlyFire(),
                definition.overtimeEnabled(),
                Math.max(0, definition.overtimeSeconds()),
                ModeEquipmentPolicies.normalizedId(
                        definition.equipmentPolicy(),
                        definition.roundBased())
        );
    }
}
