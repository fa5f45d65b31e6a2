/*
 * Three vote states with stable lowercase ids, which RotationVoteSavedData writes and reads back.
 */
package com.fenvanex.zero.rotation.vote;

import java.util.Locale;

public enum RotationVoteStatus {
    OPEN("open"),
    CLOSED("closed"),
    CANCELLED("cancelled");

    private final String id;

    RotationVoteStatus(String id) { this.id = id; }

    public String id() { return id; }

    public static RotationVoteStatus fromId(String value) {
        // Input is trimmed and lowercased, so " OPEN " maps to OPEN.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (RotationVoteStatus status : values()) {
            if (status.id.equals(normalized)) return status;
        }
        // Null, blank or unknown text falls back to CANCELLED.
        return CANCELLED;
    }
}
