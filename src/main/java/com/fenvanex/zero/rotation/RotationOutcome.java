/*
 * Turns stored lowercase IDs and free-text finish reasons into match outcomes.
 */
package com.fenvanex.zero.rotation;

import java.util.Locale;

/** Technical outcome of a completed/interrupted match. */
public enum RotationOutcome {
    COMPLETED,
    CANCELLED,
    ADMIN_SKIPPED,
    LOAD_FAILED,
    SERVER_INTERRUPTED;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Null or unrecognized IDs fall back to CANCELLED instead of throwing; case and surrounding
     * spaces are ignored.
     */
    public static RotationOutcome fromId(String raw) {
        if (raw == null) return CANCELLED;
        try { return RotationOutcome.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { return CANCELLED; }
    }

    /**
     * Substring checks run in priority order, so "load_failed_after_reset" gives LOAD_FAILED; a
     * reason that matches none, including an empty one, counts as COMPLETED.
     */
    public static RotationOutcome fromFinishReason(String reason) {
        String value = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        if (value.contains("server_interrupted") || value.contains("server_restart")) return SERVER_INTERRUPTED;
        if (value.contains("load_failed")) return LOAD_FAILED;
        if (value.contains("stopped_by_admin") || value.contains("cancel") || value.contains("reset")) return CANCELLED;
        return COMPLETED;
    }
}
