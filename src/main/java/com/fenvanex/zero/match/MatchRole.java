package com.fenvanex.zero.match;

import java.util.Locale;

/** Role of a member within a match. */
public enum MatchRole {
    PARTICIPANT,
    SPECTATOR;

    /**
     * Lower-cased constant name, e.g. "spectator". Saved data stores name() instead.
     */
    public String commandName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
