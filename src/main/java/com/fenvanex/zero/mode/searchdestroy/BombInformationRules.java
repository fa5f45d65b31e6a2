/*
 * Pure predicates that decide which bomb details a player is shown, each combining a carrier flag
 * with attacksLeft; the two site checks return identical results.
 */
package com.fenvanex.zero.mode.searchdestroy;

public final class BombInformationRules {
    public static boolean revealExactSite(boolean bombCarrier, boolean attacksLeft) {
        return bombCarrier && attacksLeft;
    }

    public static boolean revealFuse(boolean armedBombCarrier, boolean attacksLeft) {
        return armedBombCarrier && attacksLeft;
    }

    public static boolean highlightActiveSite(boolean bombCarrier, boolean attacksLeft) {
        return bombCarrier && attacksLeft;
    }

    /**
     * Opposite of revealFuse on attacksLeft: true only for an armed carrier when attacksLeft is
     * false.
     */
    public static boolean hideBombTimer(boolean armedBombCarrier, boolean attacksLeft) {
        return armedBombCarrier && !attacksLeft;
    }

    private BombInformationRules() {}
}
