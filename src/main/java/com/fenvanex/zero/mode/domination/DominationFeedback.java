/*
 * Turns Domination objective and control events into action-bar text and sounds for players in a
 * match session. Each public entry point returns at once when domination announcements are
 * disabled in the config, and sounds are further gated by a separate sound flag. Recipients are
 * taken from the session roster: only members with the participant role who are found online
 * receive anything. Whether a player sees the ally or the enemy wording is decided by comparing
 * the player's roster team with the team carried by the event.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.objective.ObjectiveZoneEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

final class DominationFeedback {
    /**
     * The set of recipients depends on the event type. Capture starts go only to the players named
     * as actors, defences go only to the event's team, and captures, neutralizations and contests
     * go to every online participant.
     */
    static void objectiveEvent(MinecraftServer server, MatchSession session, ObjectiveZoneEvent event) {
        if (!FenvanexZeroConfig.DOMINATION_ANNOUNCEMENTS_ENABLED.get()) return;
        String point = event.displayName();
        switch (event.type()) {
            // Actors are looked up directly by id, not through the roster, so the participant-role
            // filter does not apply here; ids with no online player are skipped.
            case CAPTURE_STARTED -> event.actors().forEach(id -> {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player != null) {
                    actionbar(player, event.team().chatColor() + "Захват: §f" + point);
                    sound(player, SoundEvents.f_12216_.m_203334_(), 0.65F, 1.35F);
                }
            });
            case CAPTURED -> forParticipants(server, session, player -> {
                // A player on the event's team gets the green success line and a higher-pitched
                // sound (1.2 versus 0.7); every other participant gets the loss line.
                boolean ally = memberTeam(session, player) == event.team();
                actionbar(player, ally
                        ? "§aТочка захвачена: §f" + point
                        : "§cТочка потеряна: §f" + point);
                sound(player, ally ? SoundEvents.f_11736_
                        : SoundEvents.f_12209_.m_203334_(), 0.85F, ally ? 1.2F : 0.7F);
            });
            case NEUTRALIZED -> forParticipants(server, session, player -> {
                boolean ally = memberTeam(session, player) == event.team();
                actionbar(player, (ally ? "§6Нейтрализована: §f" : "§cПотеря контроля: §f") + point);
                sound(player, SoundEvents.f_11738_, 0.7F, ally ? 1.15F : 0.75F);
            });
            // Only the defending team hears about a defence; the other team gets no feedback for
            // it.
            case DEFENDED -> forTeam(server, session, event.team(), player -> {
                actionbar(player, "§aЗащищена: §f" + point);
                sound(player, SoundEvents.f_11871_, 0.65F, 1.25F);
            });
            case CONTESTED -> forParticipants(server, session, player -> {
                actionbar(player, "§e" + point + " оспаривается");
                sound(player, SoundEvents.f_12215_.m_203334_(), 0.45F, 0.8F);
            });
            // Any other event type produces no message or sound.
            default -> { }
        }
    }

    static void fullControlChanged(MinecraftServer server, MatchSession session, MatchTeam previous,
                                   MatchTeam current, int bonus) {
        // An unchanged controlling team is not announced, so repeated calls with the same team
        // stay silent.
        if (!FenvanexZeroConfig.DOMINATION_ANNOUNCEMENTS_ENABLED.get() || previous == current) return;
        if (current.playable()) {
            forParticipants(server, session, player -> {
                boolean ally = memberTeam(session, player) == current;
                // The bonus suffix is shown only for a positive bonus; for example, a bonus of 5
                // appends "+5" to the allied full-control line, while 0 leaves the text bare.
                String suffix = bonus > 0 ? " §8| §f+" + bonus + " за импульс" : "";
                actionbar(player, ally ? current.chatColor() + "ПОЛНЫЙ КОНТРОЛЬ" + suffix
                        : "§cПРОТИВНИК КОНТРОЛИРУЕТ ВСЕ ТОЧКИ");
                sound(player, ally ? SoundEvents.f_12496_ : SoundEvents.f_12563_,
                        ally ? 0.75F : 0.35F, ally ? 1.1F : 0.75F);
            });
        } else if (previous.playable()) {
            // When control drops to a non-playable team, only the team that had full control is
            // told, and the other side gets nothing.
            forTeam(server, session, previous, player -> {
                actionbar(player, "§eПолный контроль потерян");
                sound(player, SoundEvents.f_11738_, 0.6F, 0.9F);
            });
        }
    }

    static void captureInterrupted(MinecraftServer server, MatchSession session, MatchTeam team,
                                   ServerPlayer killer, String point) {
        if (!FenvanexZeroConfig.DOMINATION_ANNOUNCEMENTS_ENABLED.get() || killer == null) return;
        actionbar(killer, "§bЗахват прерван §8| §f" + point);
        sound(killer, SoundEvents.f_12275_, 0.55F, 1.55F);
        // The killer already got a personal line and a sound above, so the reference check keeps
        // them from getting a second line; teammates get text only, with no sound.
        forTeam(server, session, team, player -> {
            if (player != killer) actionbar(player, "§7Союзник прервал захват §f" + point);
        });
    }

    /**
     * Walks the roster in its own order and calls the action once for each online participant,
     * whatever their team.
     */
    private static void forParticipants(MinecraftServer server, MatchSession session, PlayerAction action) {
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) action.accept(player);
        }
    }

    /**
     * Same walk as forParticipants, narrowed to participants whose roster team equals the given
     * team.
     */
    private static void forTeam(MinecraftServer server, MatchSession session, MatchTeam team, PlayerAction action) {
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.team() == team) {
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                if (player != null) action.accept(player);
            }
        }
    }

    /**
     * Falls back to NONE when the player has no roster entry, which makes that player compare as
     * not allied with any playable team.
     */
    private static MatchTeam memberTeam(MatchSession session, ServerPlayer player) {
        return session.member(player.m_20148_()).map(MatchMember::team).orElse(MatchTeam.NONE);
    }

    private static void actionbar(ServerPlayer player, String text) {
        // All domination lines share one notification key and the same two numeric arguments, so
        // each new line goes through the same channel as the ones before it.
        PlayerNotificationService.actionBar(player, "domination_objective", 80, 50, text);
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        if (FenvanexZeroConfig.DOMINATION_SOUNDS_ENABLED.get()) {
            player.m_6330_(sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    private DominationFeedback() { }

    @FunctionalInterface
    private interface PlayerAction { void accept(ServerPlayer player); }
}
