/*
 * Defines the match teams, each with a command token, a display label and a chat colour prefix,
 * and parses typed player input back to a team.
 */
package com.fenvanex.zero.match;

import java.util.Locale;
import java.util.Optional;

public enum MatchTeam {
    NONE("none", "Без команды", "§7"),
    RED("red", "Красные", "§c"),
    BLUE("blue", "Синие", "§9"),
    SPECTATOR("spec", "Наблюдатели", "§8");

    private final String commandName;
    private final String displayName;
    private final String chatColor;

    MatchTeam(String commandName, String displayName, String chatColor) {
        this.commandName = commandName;
        this.displayName = displayName;
        this.chatColor = chatColor;
    }

    public String commandName() {
        return commandName;
    }

    public String displayName() {
        return displayName;
    }

    public String chatColor() {
        return chatColor;
    }

    /**
     * Only RED and BLUE count as playable; NONE and SPECTATOR do not.
     */
    public boolean playable() {
        return this == RED || this == BLUE;
    }

    public static Optional<MatchTeam> fromCommandName(String value) {
        if (value == null) {
            return Optional.empty();
        }

        // Trimming and lower-casing with Locale.ROOT lets input like " Red " match "red"; each
        // commandName value parses back to its own constant.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "red", "r", "красные", "красная" -> Optional.of(RED);
            case "blue", "b", "синие", "синяя" -> Optional.of(BLUE);
            case "spec", "spectator", "spectators", "наблюдатель", "наблюдатели" -> Optional.of(SPECTATOR);
            case "none", "clear", "без", "нет" -> Optional.of(NONE);
            // Unknown or blank input yields an empty Optional, not NONE.
            default -> Optional.empty();
        };
    }
}
