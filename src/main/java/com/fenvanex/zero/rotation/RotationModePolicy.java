/*
 * How rotation picks a game mode, with each policy's lowercase ID as stored in rotation JSON.
 */
package com.fenvanex.zero.rotation;

import java.util.Locale;
import java.util.Optional;

public enum RotationModePolicy {
    EXPLICIT("explicit"),
    LOCKED("locked"),
    RANDOM("random");

    private final String id;

    RotationModePolicy(String id) { this.id = id; }
    public String id() { return id; }

    /**
     * Blank or null means EXPLICIT; " Random " parses to RANDOM, while an unknown word gives an
     * empty result.
     */
    public static Optional<RotationModePolicy> parse(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank()) return Optional.of(EXPLICIT);
        for (RotationModePolicy policy : values()) if (policy.id.equals(value)) return Optional.of(policy);
        return Optional.empty();
    }
}
