/*
 * Decides how a round's map damage is restored: restore disabled gives NONE, then interruption,
 * disabled sparse restore or overflow gives FULL, then a missing or empty journal gives NONE, else
 * SPARSE.
 */
package com.fenvanex.zero.map.restore;

public final class SparseRestoreRules {
    public enum Decision {
        NONE,
        SPARSE,
        FULL
    }

    private SparseRestoreRules() {}

    public static Decision decide(boolean restoreEnabled, boolean sparseEnabled,
                                  boolean interrupted, boolean journalPresent,
                                  int trackedCount, boolean overflow) {
        if (!restoreEnabled) {
            return Decision.NONE;
        }
        if (interrupted || !sparseEnabled || overflow) {
            return Decision.FULL;
        }
        if (!journalPresent || trackedCount <= 0) {
            return Decision.NONE;
        }
        return Decision.SPARSE;
    }
}
