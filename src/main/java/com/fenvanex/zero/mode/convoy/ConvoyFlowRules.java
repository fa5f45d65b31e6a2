/*
 * Holds the convoy timing constants and the pure decisions for overtime and for the second-half
 * result. The second half is judged against the first-half benchmark stored in ConvoyFlowState.
 * Each decision returns a ConvoyFlowDecision that is unresolved, a win for one team, or a draw,
 * along with a reason key.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchTeam;

public final class ConvoyFlowRules {
    public static final int WAVE_INTERVAL_TICKS = 600;
    public static final int HALFTIME_COUNTDOWN_TICKS = 100;
    public static final int START_REACHED_PROGRESS_MILLI = 8;
    public static final int OVERTIME_RESERVE_TICKS = 160;
    public static final int SPAWN_PROTECTION_TICKS = 60;

    /**
     * Overtime can start only in the ACTIVE phase, and only while at least one escort is in the
     * zone.
     */
    public static boolean shouldStartOvertime(ConvoyState state) {
        return state != null && state.phase() == ConvoyPhase.ACTIVE &&
                objectiveHeld(state.escortPlayersInZone(), state.defensePlayersInZone());
    }

    public static boolean objectiveHeld(int escortPlayers, int defensePlayers) {
        return Math.max(0, escortPlayers) > 0;
    }

    /**
     * The reserve pauses while the objective is held and otherwise drops by one, never going below
     * 0. For example, 160 held stays 160, 160 unheld becomes 159, and 0 stays 0.
     */
    public static int nextOvertimeTicks(int remainingTicks, boolean objectiveHeld) {
        int safe = Math.max(0, remainingTicks);
        return objectiveHeld ? safe : Math.max(0, safe - 1);
    }

    public static ConvoyFlowDecision secondHalfProgressDecision(ConvoyFlowState flow, int secondProgressMilli) {
        // Applies only in the second half, and only when the first half did not deliver. The
        // escort wins the moment its progress passes the benchmark; equal progress does not count.
        if (flow == null || flow.half() != 2 || flow.firstHalfDelivered()) return ConvoyFlowDecision.none();
        if (secondProgressMilli > flow.firstHalfProgressMilli()) {
            return ConvoyFlowDecision.win(flow.escortTeam(), "convoy_benchmark_beaten");
        }
        return ConvoyFlowDecision.none();
    }

    public static ConvoyFlowDecision secondHalfDestinationDecision(ConvoyFlowState flow, int secondRemainingTicks) {
        if (flow == null || flow.half() != 2) return ConvoyFlowDecision.none();
        if (!flow.firstHalfDelivered()) {
            return ConvoyFlowDecision.win(flow.escortTeam(), "convoy_destination_reached");
        }
        // Remaining ticks are the time left on the clock, so more left at delivery means the
        // second half was faster. For example, 300 against 200 is a win for the escort, and 200
        // against 300 is a win for defense.
        if (secondRemainingTicks > flow.firstHalfRemainingTicks()) {
            return ConvoyFlowDecision.win(flow.escortTeam(), "convoy_faster_delivery");
        }
        if (secondRemainingTicks == flow.firstHalfRemainingTicks()) {
            return ConvoyFlowDecision.draw("convoy_equal_delivery_time");
        }
        return ConvoyFlowDecision.win(flow.defenseTeam(), "convoy_first_half_faster");
    }

    public static ConvoyFlowDecision secondHalfTimeoutDecision(ConvoyFlowState flow, int secondProgressMilli) {
        if (flow == null || flow.half() != 2) return ConvoyFlowDecision.none();
        // If the first half delivered, a second half that times out without delivering loses
        // outright.
        if (flow.firstHalfDelivered()) {
            return ConvoyFlowDecision.win(flow.defenseTeam(), "convoy_second_half_timeout");
        }
        if (secondProgressMilli > flow.firstHalfProgressMilli()) {
            return ConvoyFlowDecision.win(flow.escortTeam(), "convoy_benchmark_beaten");
        }
        if (secondProgressMilli == flow.firstHalfProgressMilli()) {
            return ConvoyFlowDecision.draw("convoy_equal_distance");
        }
        return ConvoyFlowDecision.win(flow.defenseTeam(), "convoy_first_half_distance");
    }

    public record ConvoyFlowDecision(boolean resolved, MatchTeam winner, boolean draw, String reason) {
        public ConvoyFlowDecision {
            winner = winner == null ? MatchTeam.NONE : winner;
            reason = reason == null ? "" : reason;
        }

        public static ConvoyFlowDecision none() {
            return new ConvoyFlowDecision(false, MatchTeam.NONE, false, "");
        }

        public static ConvoyFlowDecision win(MatchTeam winner, String reason) {
            return new ConvoyFlowDecision(true, winner, false, reason);
        }

        public static ConvoyFlowDecision draw(String reason) {
            return new ConvoyFlowDecision(true, MatchTeam.NONE, true, reason);
        }
    }

    private ConvoyFlowRules() {}
}
