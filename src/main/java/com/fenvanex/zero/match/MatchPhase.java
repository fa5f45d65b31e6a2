/*
 * Match lifecycle phases, each with a lowercase command name used to parse input and saved data.
 */
package com.fenvanex.zero.match;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum MatchPhase {
    WAITING("waiting"),
    COUNTDOWN("countdown"),
    ACTIVE("active"),
    PAUSED("paused"),
    FINISHED("finished"),
    RESULTS("results"),
    ERROR("error");

    private final String commandName;

    MatchPhase(String commandName) {
        this.commandName = commandName;
    }

    public String commandName() {
        return commandName;
    }

    /**
     * COUNTDOWN, ACTIVE and PAUSED count as running, while WAITING, FINISHED, RESULTS and ERROR do
     * not.
     */
    public boolean running() {
        return this == COUNTDOWN || this == ACTIVE || this == PAUSED;
    }

    /** WAITING and PAUSED are the only phases in which the roster may be edited. */
    public boolean editableRoster() {
        return this == WAITING || this == PAUSED;
    }

    /**
     * Trims and lowercases the text before matching, so " Active " gives ACTIVE, while null or
     * unmatched text gives empty.
     */
    public static Optional<MatchPhase> fromCommandName(String value) {
        if (value == null) return Optional.empty();
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(phase -> phase.commandName.equals(normalized)).findFirst();
    }
}
