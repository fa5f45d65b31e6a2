/*
 * Immutable snapshot of one Domination match: score ticker, overtime, full-control team, result,
 * MVP and per-player stats, with the time of the last update. Every change returns a new record
 * through the with, startOvertime and resolve methods, and each one stores the timestamp passed to
 * it. The compact constructor normalizes all values, so states built by code and states loaded
 * from saved data obey the same rules.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.match.MatchTeam;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record DominationState(
        UUID matchId, int scoreTicker, boolean overtimeActive, int overtimeNumber,
        MatchTeam fullControlTeam, MatchTeam winner, boolean draw, UUID mvpPlayerId, String mvpName,
        int finalRedScore, int finalBlueScore, String finishReason,
        Map<UUID, DominationPlayerStats> players, long updatedAt) {
    public DominationState {
        scoreTicker = Math.max(0, scoreTicker);
        overtimeNumber = Math.max(0, overtimeNumber);
        // The full-control team is limited to RED or BLUE and anything else becomes NONE; the
        // winner is only replaced when null.
        fullControlTeam = playableOrNone(fullControlTeam);
        winner = winner == null ? MatchTeam.NONE : winner;
        mvpName = mvpName == null ? "" : mvpName;
        finalRedScore = Math.max(0, finalRedScore);
        finalBlueScore = Math.max(0, finalBlueScore);
        finishReason = finishReason == null ? "" : finishReason;
        // Map.copyOf gives an unmodifiable copy and rejects null keys or values, so players in a
        // state never change in place.
        players = Map.copyOf(players == null ? Map.of() : players);
    }

    public static DominationState fresh(UUID matchId, long timestamp) {
        return new DominationState(matchId, 0, false, 0, MatchTeam.NONE, MatchTeam.NONE,
                false, null, "", 0, 0, "", Map.of(), timestamp);
    }

    /**
     * A state counts as finished once it is a draw or has a playable winner.
     */
    public boolean resolved() { return draw || winner.playable(); }

    public DominationState withTicker(int ticker, long timestamp) {
        return new DominationState(matchId, ticker, overtimeActive, overtimeNumber, fullControlTeam,
                winner, draw, mvpPlayerId, mvpName, finalRedScore, finalBlueScore,
                finishReason, players, timestamp);
    }

    public DominationState withFullControl(MatchTeam team, long timestamp) {
        return new DominationState(matchId, scoreTicker, overtimeActive, overtimeNumber, team,
                winner, draw, mvpPlayerId, mvpName, finalRedScore, finalBlueScore,
                finishReason, players, timestamp);
    }

    public DominationState startOvertime(long timestamp) {
        // Each overtime raises the counter by one and clears the winner, draw flag, MVP and finish
        // reason, while the final scores carry over.
        return new DominationState(matchId, scoreTicker, true, overtimeNumber + 1, fullControlTeam,
                MatchTeam.NONE, false, null, "", finalRedScore, finalBlueScore, "",
                players, timestamp);
    }

    public DominationState withPlayer(DominationPlayerStats stats, long timestamp) {
        // Copies the player map before inserting, so an existing entry for the same player id is
        // replaced and the current state stays unchanged.
        var changed = new LinkedHashMap<>(players);
        changed.put(stats.playerId(), stats);
        return new DominationState(matchId, scoreTicker, overtimeActive, overtimeNumber,
                fullControlTeam, winner, draw, mvpPlayerId, mvpName, finalRedScore, finalBlueScore,
                finishReason, changed, timestamp);
    }

    public DominationState resolve(MatchTeam resolvedWinner, boolean resolvedDraw, UUID mvpId,
                                   String resolvedMvpName, int red, int blue, String reason,
                                   long timestamp) {
        return new DominationState(matchId, scoreTicker, overtimeActive, overtimeNumber,
                fullControlTeam, resolvedWinner, resolvedDraw, mvpId, resolvedMvpName,
                red, blue, reason, players, timestamp);
    }

    private static MatchTeam playableOrNone(MatchTeam team) {
        return team == MatchTeam.RED || team == MatchTeam.BLUE ? team : MatchTeam.NONE;
    }
}
