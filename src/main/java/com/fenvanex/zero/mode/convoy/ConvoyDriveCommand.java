package com.fenvanex.zero.mode.convoy;

import java.util.Locale;
import java.util.Optional;

/** Drive order given to the convoy train: forward along the route, back along it, or standing. */
public enum ConvoyDriveCommand {
    FORWARD("forward", 1),
    REVERSE("reverse", -1),
    STOP("stop", 0);

    private final String id;
    private final int direction;

    ConvoyDriveCommand(String id, int direction) {
        this.id = id;
        this.direction = direction;
    }

    public String id() { return id; }

    /** Sign the requested speed is multiplied by: 1 forward, -1 reverse, 0 standing. */
    public int direction() { return direction; }

    /**
     * Trims and lowercases with Locale.ROOT, then matches the id or the constant name. Null or
     * unmatched input yields empty.
     */
    public static Optional<ConvoyDriveCommand> parse(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (ConvoyDriveCommand command : values()) {
            if (command.id.equals(value) || command.name().toLowerCase(Locale.ROOT).equals(value)) {
                return Optional.of(command);
            }
        }
        return Optional.empty();
    }
}
