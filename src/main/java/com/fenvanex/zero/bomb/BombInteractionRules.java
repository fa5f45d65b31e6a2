package com.fenvanex.zero.bomb;

import com.fenvanex.zero.match.MatchTeam;

/** Pure rules for bomb plant and defuse interactions. */
public final class BombInteractionRules {
    /** Plant duration from the site override when positive, else the configured value;
     *  never less than one tick. */
    public static int plantTicks(int configuredTicks, int siteOverrideTicks) {
        // A site value wins only when it is positive. Override 0 with configured 100 gives 100;
        // both 0 gives 1.
        return Math.max(1, siteOverrideTicks > 0 ? siteOverrideTicks : configuredTicks);
    }

    /** Defuse duration, using the kit time when the player has a kit; never less than one tick. */
    public static int defuseTicks(boolean hasKit, int normalTicks, int kitTicks) {
        // A zero or negative time still takes at least one tick.
        return Math.max(1, hasKit ? kitTicks : normalTicks);
    }

    /** The interaction continues while the control is held, the player is alive, undamaged,
     *  inside the area, in a stable stance and within the allowed displacement. */
    public static boolean interactionContinues(boolean holdingControl, boolean insideArea,
                                               boolean alive, boolean recentlyDamaged,
                                               double displacementSquared,
                                               double maximumDisplacement) {
        // This overload treats the stance as always stable.
        return interactionContinues(holdingControl, insideArea, alive, recentlyDamaged,
                true, displacementSquared, maximumDisplacement);
    }

    public static boolean interactionContinues(boolean holdingControl, boolean insideArea,
                                               boolean alive, boolean recentlyDamaged,
                                               boolean stableStance,
                                               double displacementSquared,
                                               double maximumDisplacement) {
        // A negative maximum is treated as 0, so only zero displacement passes. The limit is
        // compared squared: a maximum of 1.5 allows a squared displacement up to 2.25.
        double safeMaximum = Math.max(0.0, maximumDisplacement);
        return holdingControl && insideArea && alive && !recentlyDamaged && stableStance
                && displacementSquared <= safeMaximum * safeMaximum;
    }

    public static boolean eliminationMayFinish(boolean armed, MatchTeam proposedWinner,
                                               MatchTeam attackers) {
        // While the bomb is armed, only the attackers may win by elimination.
        if (!armed) return true;
        // An armed bomb with no winner, or a non-playable winner, blocks the elimination win.
        return proposedWinner != null && proposedWinner.playable() && proposedWinner == attackers;
    }

    /** Progress in tenths of a percent, clamped to 0..1000. */
    public static int progressPermille(int progressTicks, int requiredTicks) {
        if (requiredTicks <= 0) return 0;
        // 30 of 80 ticks gives 375. Overshoot clamps to 1000, and a non-positive requirement gives
        // 0.
        return Math.max(0, Math.min(1000, (int) Math.round(progressTicks * 1000.0 / requiredTicks)));
    }

    private BombInteractionRules() {}
}
