package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.spawn.SpawnLifeState;

/**
 * Pure policy for placing reconnecting players in Convoy.
 */
public final class ConvoyReconnectRules {

    /**
     * Queues a reconnecting player for the next wave while the match is active, the convoy is
     * moving, at a checkpoint or in overtime, and the player's spawn state is alive, protected or unknown.
     */
    public static boolean queueForNextWave(MatchPhase matchPhase,
                                           ConvoyPhase convoyPhase,
                                           SpawnLifeState spawnState) {
        if (matchPhase != MatchPhase.ACTIVE) return false;
        if (convoyPhase != ConvoyPhase.ACTIVE && convoyPhase != ConvoyPhase.CHECKPOINT_PAUSE
                && convoyPhase != ConvoyPhase.OVERTIME) return false;
        return spawnState == null
                || spawnState == SpawnLifeState.ALIVE
                || spawnState == SpawnLifeState.PROTECTED;
    }

    public static boolean keepSpectating(MatchPhase matchPhase, ConvoyPhase convoyPhase) {
        return matchPhase == MatchPhase.ACTIVE && convoyPhase == ConvoyPhase.HALFTIME;
    }

    private ConvoyReconnectRules() {}
}
