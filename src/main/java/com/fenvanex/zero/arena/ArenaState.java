/*
 * Lists the persisted lifecycle states of an arena. Each state has a lowercase name that
 * ArenaSavedData writes to NBT and reads back through fromCommandName.
 */
package com.fenvanex.zero.arena;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Cycle de vie persistant d'une arène physique.
 */
public enum ArenaState {
    EMPTY("empty"),
    CLEARING("clearing"),
    GENERATING("generating"),
    FINALIZING("finalizing"),
    READY("ready"),
    ACTIVE("active"),
    ERROR("error");

    private final String commandName;

    ArenaState(String commandName) {
        this.commandName = commandName;
    }

    public String commandName() {
        return commandName;
    }

    /**
     * True only for the three intermediate states between EMPTY and READY.
     */
    public boolean busy() {
        return this == CLEARING || this == GENERATING || this == FINALIZING;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " READY " matches READY. Null or unknown text
     * gives empty, which ArenaSavedData turns into ERROR.
     */
    public static Optional<ArenaState> fromCommandName(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(state -> state.commandName.equals(normalized))
                .findFirst();
    }
}
