/*
 * Lists the convoy control labels that the capture logic reports, each with a lowercase text id
 * used for parsing.
 */
package com.fenvanex.zero.mode.convoy;

import java.util.Locale;
import java.util.Optional;

public enum ConvoyControlState {
    IDLE("idle"),
    ESCORTED("escorted"),
    DEFENDED("defended"),
    CAPTURING("capturing"),
    REVERSE("reverse"),
    RECAPTURING("recapturing"),
    CONTESTED("contested"),
    PAUSED("paused");

    private final String id;

    ConvoyControlState(String id) { this.id = id; }
    public String id() { return id; }

    /**
     * Trims and lowercases the input, then matches it against either the id or the constant name,
     * so " Contested " gives CONTESTED. Null, blank or unknown text gives empty.
     */
    public static Optional<ConvoyControlState> parse(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (ConvoyControlState value : values()) if (value.id.equals(normalized) || value.name().toLowerCase(Locale.ROOT).equals(normalized)) return Optional.of(value);
        return Optional.empty();
    }
}
