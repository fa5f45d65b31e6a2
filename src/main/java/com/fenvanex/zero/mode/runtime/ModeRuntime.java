/*
 * The contract each game mode implements so that ModeManager can drive it through session setup,
 * membership changes, match and round phases, scoring, results and teardown. Only runtimeId and
 * aliases are abstract. Every callback has a no-op or neutral default, so an implementation
 * overrides only the hooks its mode needs. ModeRuntimeRegistry uses the id and aliases to match a
 * runtime to a mode's type or id.
 */
package com.fenvanex.zero.mode.runtime;

import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.objective.ObjectiveZoneEvent;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public interface ModeRuntime {
    /**
     * This is normalized and registered as a lookup key. If it is null or blank, aliases() must
     * supply at least one non-blank name or registration fails.
     */
    String runtimeId();

    /**
     * This may return null. Blank entries are dropped, and a name already held by another runtime
     * makes registration fail.
     */
    Set<String> aliases();

    default MatchActionResult validate(MatchModeSnapshot mode) {
        return MatchActionResult.ok("Mode runtime is available: " + runtimeId());
    }

    default void initialize(MinecraftServer server, MatchSession session) {
    }

    default void sessionCreated(MinecraftServer server, MatchSession session) {
    }

    default void memberJoined(MinecraftServer server, MatchSession session, MatchMember member) {
    }

    default void memberRemoved(MinecraftServer server, MatchSession session, MatchMember member) {
    }

    default void connectionChanged(MinecraftServer server, MatchSession session, MatchMember member, boolean connected) {
    }

    default void matchStarting(MinecraftServer server, MatchSession session) {
    }

    default void matchActivated(MinecraftServer server, MatchSession session) {
    }

    default void matchPaused(MinecraftServer server, MatchSession session) {
    }

    default void matchResumed(MinecraftServer server, MatchSession session) {
    }

    default void waitingTick(MinecraftServer server, MatchSession session) {
    }

    default void tick(MinecraftServer server, MatchSession session) {
    }

    /**
     * By default the runtime does not hold the match timer.
     */
    default boolean holdsMatchTimer(MinecraftServer server, MatchSession session) {
        return false;
    }

    default void elimination(MinecraftServer server, MatchSession session, ModeElimination elimination) {
    }

    default void objectiveEvent(MinecraftServer server, MatchSession session, ObjectiveZoneEvent event) {
    }


    /**
     * By default preparation succeeds. A failure result is passed back unchanged through
     * ModeManager.roundPreparing.
     */
    default MatchActionResult roundPreparing(MinecraftServer server, MatchSession session, RoundState round) {
        return MatchActionResult.ok("Mode round preparation completed");
    }

    default void roundActivated(MinecraftServer server, MatchSession session, RoundState round) {
    }

    default void roundFinished(MinecraftServer server, MatchSession session, RoundState round) {
    }

    default boolean roundTimeExpired(MinecraftServer server, MatchSession session, RoundState round) {
        return false;
    }

    /**
     * By default the runtime never vetoes ending a round by elimination.
     */
    default boolean roundEliminationMayFinish(MinecraftServer server, MatchSession session,
                                              RoundState round, MatchTeam proposedWinner) {
        return true;
    }

    default void scoreChanged(MinecraftServer server, MatchSession session) {
    }

    default boolean timeExpired(MinecraftServer server, MatchSession session) {
        return false;
    }

    default void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
    }

    default void broadcastResults(MinecraftServer server, MatchSession session) {
    }

    /**
     * By default this is the static validate of the session's mode, so the session must not be
     * null.
     */
    default MatchActionResult check(MinecraftServer server, MatchSession session) {
        return validate(session.mode());
    }

    default Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        return Optional.empty();
    }

    /**
     * This two-argument form is the fallback for the viewer-aware one below.
     */
    default ModeHudState hudState(MinecraftServer server, MatchSession session) {
        return ModeHudState.empty(runtimeId());
    }

    /**
     * ModeManager always calls this viewer-aware form. A runtime that overrides only the
     * two-argument form still gets used, and viewerId is ignored.
     */
    default ModeHudState hudState(MinecraftServer server, MatchSession session, UUID viewerId) {
        return hudState(server, session);
    }

    default ModePlayerMetrics playerMetrics(MinecraftServer server, MatchSession session, UUID playerId) {
        return ModePlayerMetrics.empty();
    }

    /**
     * ModeManager calls this from clear() and whenever a different runtime is initialized or
     * receives sessionCreated.
     */
    default void clear(MinecraftServer server) {
    }
}
