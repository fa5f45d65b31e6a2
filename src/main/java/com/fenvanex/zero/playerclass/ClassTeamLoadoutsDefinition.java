/*
 * Holds optional red and blue loadout overrides and chooses one by team. A team without an
 * override, or any team other than RED or BLUE, gets the base class loadout flagged as not a team
 * variant.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.match.MatchTeam;

public record ClassTeamLoadoutsDefinition(ClassTeamLoadoutDefinition red,
        ClassTeamLoadoutDefinition blue) {

    public static ClassTeamLoadoutsDefinition empty() {
        return new ClassTeamLoadoutsDefinition(null, null);
    }

    public ClassResolvedLoadout resolve(PlayerClassDefinition base, MatchTeam team) {
        // Null and any other team map to no variant, which leads to the base loadout below.
        ClassTeamLoadoutDefinition variant = team == MatchTeam.RED
                ? red
                : team == MatchTeam.BLUE ? blue : null;
        return variant == null
                ? new ClassResolvedLoadout(base.armor(), base.primaryWeapon(),
                base.secondaryWeapon(), base.items(), false)
                : variant.resolve(base);
    }

    public boolean hasVariant(MatchTeam team) {
        // Gives false for any team other than RED or BLUE, including null.
        return team == MatchTeam.RED ? red != null
                : team == MatchTeam.BLUE && blue != null;
    }
}
