/*
 * Works out how many ready participants a lobby needs: the larger of a fixed minimum and the
 * rounded-up percentage of connected participants.
 */
package com.fenvanex.zero.ready;

public final class ReadyRules {
    private ReadyRules() {
    }

    public static int requiredReadyCount(int connectedParticipants, int minimumPlayers, double requiredPercent) {
        int connected = Math.max(0, connectedParticipants);
        int minimum = Math.max(0, minimumPlayers);
        double percent = Math.max(0.0D, Math.min(1.0D, requiredPercent));
        // Example: 5 connected at 0.5 gives ceil(2.5) = 3, and with a minimum of 2 the result is
        // 3.
        int percentageCount = (int) Math.ceil(connected * percent);
        return Math.max(minimum, percentageCount);
    }

    public static boolean thresholdReached(
        int readyCount,
        int connectedParticipants,
        int minimumPlayers,
        double percent
    ) {
        int required = requiredReadyCount(connectedParticipants, minimumPlayers, percent);
        return connectedParticipants >= Math.max(0, minimumPlayers) && readyCount >= required;
    }
}
