/*
 * Carries the class menu sent to the client. Its compact constructor bounds every field: null
 * strings become empty and each one is cut to a fixed length, the ready counts are clamped to zero
 * or more, and the card list is copied and capped at twelve.
 */
package com.fenvanex.zero.playerclass;

import java.util.List;

public record ClassMenuSnapshot(
        String matchId,
        String phase,
        String team,
        String selectedClassId,
        String pendingClassId,
        boolean canSelect,
        String selectionMode,
        String lockReason,
        boolean ready,
        boolean canToggleReady,
        int readyCount,
        int connectedParticipants,
        int requiredReady,
        boolean autoStartEnabled,
        String readyLockReason,
        List<ClassCardSnapshot> classes
) {
    public ClassMenuSnapshot {
        matchId = safe(matchId, 40);
        phase = safe(phase, 24);
        team = safe(team, 24);
        selectedClassId = safe(selectedClassId, 40);
        pendingClassId = safe(pendingClassId, 40);
        selectionMode = safe(selectionMode, 24);
        lockReason = safe(lockReason, 180);
        readyCount = Math.max(0, readyCount);
        connectedParticipants = Math.max(0, connectedParticipants);
        requiredReady = Math.max(0, requiredReady);
        readyLockReason = safe(readyLockReason, 180);
        // Cards past the twelfth are dropped. Because of the sort order in ClassMenuService, the
        // dropped ones are the classes ranked after the named light, medium and heavy.
        classes = classes == null ? List.of() : List.copyOf(classes.stream().limit(12).toList());
    }

    /**
     * Truncation counts chars, so a 45-char match id keeps its first 40.
     */
    private static String safe(String value, int max) {
        String safeValue = value == null ? "" : value;
        return safeValue.length() <= max ? safeValue : safeValue.substring(0, max);
    }
}
