/*
 * Stateless matching rules for shop items: mode and team allow-lists, accepted team tokens, and
 * the trim-and-lowercase normalization every comparison uses. An empty allow-list means no
 * restriction.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.match.MatchTeam;

import java.util.Locale;

public final class BuyRules {
    public static boolean supportsMode(ShopItemDefinition item, String modeId) {
        if (item == null || modeId == null) {
            return false;
        }
        if (item.allowedModes().isEmpty()) {
            return true;
        }
        String wanted = normalize(modeId);
        return item.allowedModes().stream().map(BuyRules::normalize).anyMatch(wanted::equals);
    }

    /**
     * The team must be playable. A token matches as a wildcard (all, both, any), as the team's
     * command name, or as attackers or defenders, checked against the round's current sides. For
     * example, "Attackers" allows a team only while it equals attackers.
     */
    public static boolean supportsTeam(ShopItemDefinition item, MatchTeam team, MatchTeam attackers, MatchTeam defenders) {
        if (item == null || team == null || !team.playable()) {
            return false;
        }
        if (item.allowedTeams().isEmpty()) {
            return true;
        }
        for (String raw : item.allowedTeams()) {
            String value = normalize(raw);
            if (value.equals("all") || value.equals("both") || value.equals("any")) {
                return true;
            }
            // The token is lowercased, so a command name containing capitals never matches here.
            if (value.equals(team.commandName())) {
                return true;
            }
            if (value.equals("attackers") && team == attackers) {
                return true;
            }
            if (value.equals("defenders") && team == defenders) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the literal red and blue names besides the role and wildcard tokens; supportsTeam
     * compares against team.commandName() instead.
     */
    public static boolean validTeamToken(String raw) {
        String value = normalize(raw);
        return value.equals("red") || value.equals("blue")
                || value.equals("attackers") || value.equals("defenders")
                || value.equals("all") || value.equals("both") || value.equals("any");
    }

    public static String normalize(String raw) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private BuyRules() {}
}
