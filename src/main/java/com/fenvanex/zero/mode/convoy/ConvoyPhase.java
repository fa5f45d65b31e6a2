/*
 * Lists the convoy's runtime phases, each with a lowercase id, and parses text back into a phase.
 */
package com.fenvanex.zero.mode.convoy;

import java.util.Locale;
import java.util.Optional;

/** Runtime lifecycle of the Convoy mode. */
public enum ConvoyPhase {
    PREPARATION("preparation"),
    ACTIVE("active"),
    CHECKPOINT_PAUSE("checkpoint_pause"),
    HALFTIME("halftime"),
    OVERTIME("overtime"),
    FINISH("finish"),
    ERROR("error");

    private final String id;

    ConvoyPhase(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The input is trimmed and lowercased, and either the id or the enum name matches, so "
     * Checkpoint_Pause " gives CHECKPOINT_PAUSE. Null, blank or unknown text gives
     * Optional.empty().
     */
    public static Optional<ConvoyPhase> parse(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (ConvoyPhase phase : values()) {
            if (phase.id.equals(value) || phase.name().toLowerCase(Locale.ROOT).equals(value)) {
                return Optional.of(phase);
            }
        }
        return Optional.empty();
    }
}
