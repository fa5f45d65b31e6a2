/*
 * Stateless rules that turn raw specialist state into HUD values: a whole-number health
 * percentage, whether each demolition and medic action is usable, and a small code for the hack
 * target. Invalid numbers fall back to 0 or false, and negative counts are treated as zero.
 */
package com.fenvanex.zero.mode.convoy.classrole;

/** Pure presentation rules for specialist state. */
public final class ConvoySpecialistHudRules {
    private ConvoySpecialistHudRules() {}

    public static int healthPercent(double current, double maximum) {
        if (!Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0.0) {
            return 0;
        }
        // The ratio is rounded, then clamped to 0–100: 37 of 120 gives 30.83 and shows 31, and 150
        // of 100 shows 100.
        return Math.max(0, Math.min(100, (int) Math.round(100.0 * current / maximum)));
    }

    /** M1 places while capacity remains and detonates once anything is placed. */
    public static boolean demolitionPrimaryAvailable(
            boolean active, int placedCharges, int maximumCharges, boolean placementValid) {
        if (!active) return false;
        int safePlaced = Math.max(0, placedCharges);
        int safeMaximum = Math.max(0, maximumCharges);
        // With 0 of 3 charges placed, the result depends only on placementValid. With 1 placed, it
        // is true even when placement is invalid or capacity is full.
        return safePlaced > 0 || (safePlaced < safeMaximum && placementValid);
    }

    public static boolean demolitionDetonateAvailable(boolean active, int placedCharges) {
        return active && placedCharges > 0;
    }

    public static boolean medicPrimaryAvailable(
            boolean active, boolean livingTargetAvailable, boolean livingTargetWounded,
            boolean downedTargetAvailable, boolean healReady, int charge,
            int reviveCost) {
        if (!active) return false;
        // A downed target takes priority, so a wounded living target is ignored while one exists.
        // The revive cost is floored at 1, so a cost of 0 still needs at least one charge.
        return downedTargetAvailable
                ? healReady && charge >= Math.max(1, reviveCost)
                : livingTargetAvailable && livingTargetWounded && healReady;
    }

    public static boolean medicPulseAvailable(boolean active, int charge, int maximumCharge) {
        // The pulse needs a full meter. The floor of 1 stops a zero maximum from making the pulse
        // available with no charge.
        return active && charge >= Math.max(1, maximumCharge);
    }

    /** Zero means no actionable target, one means enemy charge, and two means a convoy device. */
    public static int saboteurHackTargetKind(boolean hostileCharge, boolean convoyHardware) {
        // A hostile charge is checked first, so when both flags are true the result is 1.
        if (hostileCharge) return 1;
        if (convoyHardware) return 2;
        return 0;
    }
}
