package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchModeSnapshot;

import java.util.Locale;

/** Pure, Minecraft-free policy for the Convoy payload mode. */
public final class ConvoyRules {
    /** Minimum configurable train speed. */
    public static final double MIN_TRAIN_SPEED = 0.02D;
    /** Maximum configurable train speed. */
    public static final double MAX_TRAIN_SPEED = 0.8D;
    /** Speed used when the configured value is missing or invalid. */
    public static final double DEFAULT_TRAIN_SPEED = 0.22D;
    /** Default checkpoint time bonus in seconds. */
    public static final int DEFAULT_CHECKPOINT_BONUS_SECONDS = 90;
    /** Checkpoint pause length in ticks; zero means no pause. */
    public static final int CHECKPOINT_PAUSE_TICKS = 0;
    /** Capture radius around a checkpoint. */
    public static final double ROUTE_CAPTURE_RADIUS = 5.0D;
    /** Maximum allowed lateral distance from the sampled payload route. */
    public static final double ROUTE_MAX_DEVIATION = 18.0D;
    public static final double ROUTE_MIN_LENGTH = 8.0D;
    public static final double REVERSE_LOCK_MARGIN = 0.008D;
    public static final double CONTROL_HALF_HEIGHT = 5.0D;
    public static final double CONTROL_LINE_OF_SIGHT_TOLERANCE = 1.75D;
    /**
     * Speed shares by escort count, in thousandths: 1 player gives 700, 2 give 900, and 3 or more
     * give the full 1000.
     */
    public static final int ESCORT_SPEED_ONE_MILLI = 700;
    public static final int ESCORT_SPEED_TWO_MILLI = 900;
    public static final int ESCORT_SPEED_FULL_MILLI = 1000;

    /**
     * The aliases "convoy", "payload" and "escort" are accepted in either the mode type or the id,
     * ignoring case and whitespace.
     */
    public static boolean supports(MatchModeSnapshot mode) {
        if (mode == null) return false;
        String type = normalize(mode.type());
        String id = normalize(mode.id());
        return type.equals("convoy") || type.equals("payload") || type.equals("escort")
                || id.equals("convoy") || id.equals("payload") || id.equals("escort");
    }

    /**
     * The range 2 to 32 is inclusive. NaN and infinity are rejected.
     */
    public static boolean validRadius(double radius) {
        return Double.isFinite(radius) && radius >= 2.0D && radius <= 32.0D;
    }

    public static boolean validTrainSpeed(double speed) {
        return Double.isFinite(speed) && speed >= MIN_TRAIN_SPEED && speed <= MAX_TRAIN_SPEED;
    }

    /**
     * Zero, negative or non-finite input falls back to 0.22. Other values are clamped, so 1.5
     * becomes 0.8 and 0.01 becomes 0.02.
     */
    public static double sanitizeTrainSpeed(double requested) {
        if (!Double.isFinite(requested) || requested <= 0.0D) return DEFAULT_TRAIN_SPEED;
        return Math.max(MIN_TRAIN_SPEED, Math.min(MAX_TRAIN_SPEED, requested));
    }

    /** Both teams present contest the train; otherwise the team that is present controls it. */
    public static ConvoyControlState controlState(int escort, int defense) {
        // Negative counts are treated as zero players.
        int blue = Math.max(0, escort);
        int red = Math.max(0, defense);
        if (blue > 0 && red > 0) return ConvoyControlState.CONTESTED;
        if (blue > 0) return ConvoyControlState.ESCORTED;
        if (red > 0) return ConvoyControlState.DEFENDED;
        return ConvoyControlState.IDLE;
    }

    /** Share of the train speed in thousandths; more escort players move the train faster. */
    public static int escortSpeedMilli(int escortPlayers) {
        if (escortPlayers <= 0) return 0;
        if (escortPlayers == 1) return ESCORT_SPEED_ONE_MILLI;
        if (escortPlayers == 2) return ESCORT_SPEED_TWO_MILLI;
        return ESCORT_SPEED_FULL_MILLI;
    }

    /**
     * The base speed is sanitized first, so a zero base uses the default. With base 0.22 and 2
     * players: 0.22 * 900 / 1000 = 0.198.
     */
    public static double escortSpeed(double baseSpeed, int escortPlayers) {
        return sanitizeTrainSpeed(baseSpeed) * escortSpeedMilli(escortPlayers) / 1000.0D;
    }

    public static boolean validCheckpointBonus(int seconds) {
        // 0 to 900 seconds inclusive, which is at most 15 minutes.
        return seconds >= 0 && seconds <= 15 * 60;
    }

    /**
     * Clamps to 0..1, then rounds to thousandths. 0.4567 gives 457, 1.7 gives 1000, and NaN gives
     * 0.
     */
    public static int progressMilli(double progress) {
        if (!Double.isFinite(progress)) return 0;
        return (int) Math.round(Math.max(0.0D, Math.min(1.0D, progress)) * 1000.0D);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private ConvoyRules() {}
}
