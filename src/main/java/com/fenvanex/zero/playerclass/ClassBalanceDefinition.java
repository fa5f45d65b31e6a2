/*
 * Per-team and total caps for one class, with negative inputs clamped to zero.
 */
package com.fenvanex.zero.playerclass;

public record ClassBalanceDefinition(int maxPerTeam, int maxTotal) {
    public ClassBalanceDefinition {
        maxPerTeam = Math.max(0, maxPerTeam);
        maxTotal = Math.max(0, maxTotal);
    }

    /**
     * Zero for both caps, the same value that negative caps clamp to.
     */
    public static ClassBalanceDefinition unlimited() {
        return new ClassBalanceDefinition(0, 0);
    }
}
