/*
 * Supplies the fixed set of game modes and merges data-file mode definitions over them by id.
 * create builds the built-in map once as an immutable copy. merge starts from a copy of it and
 * lets each override replace or add an entry, except disabled starter-tagged replacements of
 * built-in ids. Each kept entry passes through normalizeLegacyStarter, which updates outdated
 * starter time limits.
 */
package com.fenvanex.zero.data;

import com.fenvanex.zero.data.definition.GameModeDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in mode definitions, which data-file overrides are merged on top of.
 */
public final class BuiltInModeCatalog {
    /**
     * Immutable and built once at class load; merge and modes() only read it.
     */
    private static final Map<String, GameModeDefinition> MODES = create();

    /**
     * Returns a new mutable map on each call, and a null overrides map yields just the built-ins.
     * An enabled override of domination replaces the built-in entry. A disabled starter-tagged one
     * for domination is dropped, but the same kind of override for an id outside the built-ins is
     * still added.
     */
    public static Map<String, GameModeDefinition> merge(Map<String, GameModeDefinition> overrides) {
        LinkedHashMap<String, GameModeDefinition> result = new LinkedHashMap<>(MODES);
        if (overrides != null) {
            overrides.forEach((id, definition) -> {
                boolean legacyDisabledStarter = definition != null
                        && !definition.enabled()
                        && definition.tags() != null
                        && definition.tags().contains("starter")
                        && MODES.containsKey(id);
                if (!legacyDisabledStarter) result.put(id, normalizeLegacyStarter(id, definition));
            });
        }
        // Disabled starter-tagged overrides of built-in modes are ignored, so the built-in stays active.
        return result;
    }

    public static Map<String, GameModeDefinition> modes() {
        return MODES;
    }

    /**
     * Replaces outdated time limits in starter-tagged definitions with the current built-in ones.
     * Definitions without the starter tag are returned unchanged.
     */
    private static GameModeDefinition normalizeLegacyStarter(String id, GameModeDefinition definition) {
        // Only starter-tagged definitions are adjusted. The definitions from create carry no
        // starter tag, so built-ins never change here.
        if (definition == null || definition.tags() == null || !definition.tags().contains("starter")) return definition;
        int seconds = definition.timeLimitSeconds();
        // Only exact legacy values are mapped: team_deathmatch at 600 or 900 becomes 300,
        // domination at 900 becomes 300, and search_destroy at 900 becomes 105. Domination at 600,
        // and any other id, keeps its value.
        int adjusted = switch (id) {
            case "team_deathmatch" -> seconds == 600 || seconds == 900 ? 300 : seconds;
            case "domination" -> seconds == 900 ? 300 : seconds;
            case "search_destroy" -> seconds == 900 ? 105 : seconds;
            default -> seconds;
        };
        // Returns the same instance when nothing changed, so no copy is made.
        if (adjusted == seconds) return definition;
        // Copies every component unchanged except the time limit, which takes the adjusted value
        // in tenth position. The argument order must match the record's constructor.
        return new GameModeDefinition(definition.schemaVersion(), definition.id(), definition.displayName(),
                definition.enabled(), definition.type(), definition.minPlayers(), definition.maxPlayers(),
                definition.teamCount(), definition.scoreLimit(), adjusted, definition.roundBased(),
                definition.respawnEnabled(), definition.friendlyFire(), definition.overtimeEnabled(),
                definition.overtimeSeconds(), definition.spawnGroups(), definition.requiredObjectives(),
                definition.tags(), definition.equipmentPolicy());
    }

    private static Map<String, GameModeDefinition> create() {
        LinkedHashMap<String, GameModeDefinition> modes = new LinkedHashMap<>();
        // Five-minute time limits, except search & destroy with short rounds.
        modes.put("team_deathmatch", new GameModeDefinition(
                1, "team_deathmatch", "Командный бой", true,
                "team_deathmatch", 2, 24, 2, 50, 300, false, true, false,
                true, 120, List.of("red", "blue"), List.of(),
                List.of("builtin", "competitive"), "class_loadout"));
        modes.put("domination", new GameModeDefinition(
                1, "domination", "Захват точек", true,
                "domination", 2, 24, 2, 200, 300, false, true, false,
                true, 120, List.of("red", "blue"), List.of("a", "b", "c"),
                List.of("builtin", "objective", "competitive"), "class_loadout"));
        // Read by the positional order used in normalizeLegacyStarter's copy: 2 to 20 players, 2
        // teams, score limit 6, a 105-second time limit, round-based, no respawn, no overtime,
        // attackers and defenders spawn groups, and the round_buy equipment policy.
        modes.put("search_destroy", new GameModeDefinition(
                1, "search_destroy", "Подрыв", true,
                "search_destroy", 2, 20, 2, 6, 105, true, false, false,
                false, 0, List.of("attackers", "defenders"), List.of(),
                List.of("builtin", "rounds", "bomb", "competitive"), "round_buy"));
        // Experimental convoy mode, tagged as optional and experimental.
        modes.put("convoy", new GameModeDefinition(
                1, "convoy", "Сопровождение", true,
                "convoy", 2, 24, 2, 0, 300, false, true, false,
                false, 0, List.of(), List.of(),
                List.of("builtin", "objective", "convoy", "create_optional", "experimental"),
                "custom"));
        // Map.copyOf yields an unmodifiable map, which modes() hands out directly to callers.
        return Map.copyOf(modes);
    }

    private BuiltInModeCatalog() {}
}
