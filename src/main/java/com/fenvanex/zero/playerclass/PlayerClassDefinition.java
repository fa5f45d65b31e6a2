/*
 * Represents one player class: its identity, the modes it is allowed in, its base loadout,
 * per-team overrides, presentation, balance and parkour settings, and tags. The compact
 * constructor replaces every null part with a default, choosing per-class defaults by the
 * normalized id, so readers need no null checks. resolvedLoadout passes the class itself to its
 * team overrides to build the loadout for a given team.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.match.MatchTeam;

import java.util.List;
import java.util.Locale;

public record PlayerClassDefinition(int schemaVersion,
        String id,
        String displayName,
        String description,
        boolean enabled,
        boolean defaultClass,
        List<String> allowedModes,
        ClassArmorDefinition armor,
        ClassWeaponDefinition primaryWeapon,
        ClassWeaponDefinition secondaryWeapon,
        List<ClassExtraItemDefinition> items,
        ClassTeamLoadoutsDefinition teamLoadouts,
        ClassPresentationDefinition presentation,
        ClassBalanceDefinition balance,
        ClassParkourDefinition parkour,
        List<String> tags) {

    public PlayerClassDefinition {
        id = safe(id);
        // A blank or missing display name falls back to the already normalized id.
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        description = description == null ? "" : description.trim();
        // Mode ids are trimmed and lower-cased so that allowedInMode can match them against a mode
        // id normalized the same way.
        allowedModes = allowedModes == null ? List.of() : allowedModes.stream()
                .map(PlayerClassDefinition::safe)
                .toList();
        armor = armor == null ? new ClassArmorDefinition("", "", "", "") : armor;
        primaryWeapon = primaryWeapon == null
                ? new ClassWeaponDefinition("", 0, 0, 0)
                : primaryWeapon;
        secondaryWeapon = secondaryWeapon == null
                ? new ClassWeaponDefinition("", 0, 0, 1)
                : secondaryWeapon;
        items = items == null ? List.of() : List.copyOf(items);
        teamLoadouts = teamLoadouts == null ? ClassTeamLoadoutsDefinition.empty() : teamLoadouts;
        // These defaults are chosen from id after it was normalized above, so they must stay after
        // the id assignment.
        presentation = presentation == null
                ? ClassPresentationDefinition.defaults(id)
                : presentation;
        balance = balance == null ? defaultBalance(id) : balance;
        parkour = parkour == null ? defaultParkour(id) : parkour;
        tags = tags == null ? List.of() : tags.stream()
                .map(PlayerClassDefinition::safe)
                .toList();
    }

    public ClassResolvedLoadout resolvedLoadout(MatchTeam team) {
        return teamLoadouts.resolve(this, team);
    }

    public boolean allowedInMode(String modeId) {
        // An empty mode list allows every mode; otherwise " PvP" matches a stored "pvp".
        return allowedModes.isEmpty() || allowedModes.contains(safe(modeId));
    }

    private static ClassBalanceDefinition defaultBalance(String id) {
        // Only heavy gets a non-unlimited balance, built as (2, 0); every other id is unlimited.
        return "heavy".equals(id)
                ? new ClassBalanceDefinition(2, 0)
                : ClassBalanceDefinition.unlimited();
    }

    private static ClassParkourDefinition defaultParkour(String id) {
        // Heavy gets parkour disabled, medium gets a limited set of five named moves, and every
        // other id gets full parkour.
        return switch (id) {
            case "heavy" -> new ClassParkourDefinition("disabled", List.of());
            case "medium" -> new ClassParkourDefinition("limited", List.of(
                    "flipping",
                    "dodge",
                    "horizontal_wall_run",
                    "vertical_wall_run",
                    "wall_jump"));
            default -> ClassParkourDefinition.full();
        };
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
