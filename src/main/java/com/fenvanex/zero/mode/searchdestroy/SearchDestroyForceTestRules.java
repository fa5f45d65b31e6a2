/*
 * Decides when force-test mode turns on and when it stops rounds from ending automatically, in
 * both cases when a team count is zero or below.
 */
package com.fenvanex.zero.mode.searchdestroy;

public final class SearchDestroyForceTestRules {
    public static boolean shouldEnable(boolean configured, boolean lobbySelection,
                                       int participants, int red, int blue) {
        return configured && lobbySelection && participants > 0 && (red <= 0 || blue <= 0);
    }

    /**
     * It applies only while the mode is active and one team remains empty.
     */
    public static boolean suppressAutomaticRoundEnd(boolean forceModeActive, int red, int blue) {
        return forceModeActive && (red <= 0 || blue <= 0);
    }

    private SearchDestroyForceTestRules() {}
}
