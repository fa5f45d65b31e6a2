/*
 * Mirrors each match member's team onto three scoreboard teams with fixed ids, so names show a
 * coloured prefix. ensure gets or creates these teams and reapplies their settings, including
 * friendly fire from the session's mode. Both sync methods call it first. Each removal path checks
 * isManaged first, so a player is only taken off one of these three teams and teams made elsewhere
 * are left alone.
 */
package com.fenvanex.zero.match;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/** Maps match teams to managed vanilla scoreboard teams. */
public final class TeamScoreboardService {
    private static final String RED_ID = "lz0_red";
    private static final String BLUE_ID = "lz0_blue";
    private static final String SPEC_ID = "lz0_spec";

    public static void ensure(MinecraftServer server, MatchSession session) {
        Scoreboard scoreboard = server.m_129896_();
        configure(team(scoreboard, RED_ID), ChatFormatting.RED, "[К] ", session.mode().friendlyFire());
        configure(team(scoreboard, BLUE_ID), ChatFormatting.BLUE, "[С] ", session.mode().friendlyFire());
        configure(team(scoreboard, SPEC_ID), ChatFormatting.GRAY, "[Н] ", false);
    }

    public static void syncAll(MinecraftServer server, MatchSession session) {
        ensure(server, session);
        for (MatchMember member : session.roster()) {
            // A member whose id resolves to no ServerPlayer is skipped, and their scoreboard entry
            // stays as it was.
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                syncMember(server, session, member, player);
            }
        }
    }

    public static void syncMember(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        ensure(server, session);
        Scoreboard scoreboard = server.m_129896_();
        String name = player.m_6302_();
        PlayerTeam current = scoreboard.m_83500_(name);
        // The old managed team is cleared before the target is assigned, so a move between red and
        // blue leaves the name on only one managed team.
        if (current != null && isManaged(current.m_5758_())) {
            scoreboard.m_6519_(name, current);
        }
        String targetId = switch (member.team()) {
            case RED -> RED_ID;
            case BLUE -> BLUE_ID;
            case SPECTATOR -> SPEC_ID;
            // NONE maps to no team, so the member simply ends up off every managed team.
            case NONE -> "";
        };
        if (!targetId.isEmpty()) {
            scoreboard.m_6546_(name, team(scoreboard, targetId));
        }
    }

    public static void clearPlayer(MinecraftServer server, ServerPlayer player) {
        clearName(server, player.m_6302_());
    }

    /**
     * Works on a raw name, so callers can clear an entry when no ServerPlayer object is at hand.
     */
    public static void clearName(MinecraftServer server, String name) {
        Scoreboard scoreboard = server.m_129896_();
        PlayerTeam current = scoreboard.m_83500_(name);
        if (current != null && isManaged(current.m_5758_())) {
            scoreboard.m_6519_(name, current);
        }
    }

    public static void clearRoster(MinecraftServer server, MatchSession session) {
        Scoreboard scoreboard = server.m_129896_();
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            // Offline members fall back to lastKnownName, so their entries are still cleared. A
            // name changed since it was last recorded will not match.
            String name = player == null ? member.lastKnownName() : player.m_6302_();
            PlayerTeam current = scoreboard.m_83500_(name);
            if (current != null && isManaged(current.m_5758_())) {
                scoreboard.m_6519_(name, current);
            }
        }
    }

    /**
     * When the lookup by id returns null, m_83492_ is called with the same id, so the teams exist
     * once any caller goes through here.
     */
    private static PlayerTeam team(Scoreboard scoreboard, String id) {
        PlayerTeam team = scoreboard.m_83489_(id);
        return team == null ? scoreboard.m_83492_(id) : team;
    }

    /**
     * The prefix is coloured to match the team. Red and blue pass the mode's friendly-fire
     * setting, while spectators always pass false.
     */
    private static void configure(PlayerTeam team, ChatFormatting color, String prefix, boolean friendlyFire) {
        team.m_83351_(color);
        team.m_83360_(Component.m_237113_(prefix).m_130940_(color));
        team.m_83355_(friendlyFire);
        team.m_83362_(true);
        team.m_83346_(Team.Visibility.NEVER);
    }

    private static boolean isManaged(String name) {
        return RED_ID.equals(name) || BLUE_ID.equals(name) || SPEC_ID.equals(name);
    }

    private TeamScoreboardService() {
    }
}
