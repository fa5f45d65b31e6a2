/*
 * Pure helpers for scout stealth: how a viewer sees a cloaked player, how much momentum remains
 * after activation, and when a control zone ends stealth.
 */
package com.fenvanex.zero.mode.convoy.classrole;

public final class ConvoyScoutStealthRules {
    public enum ViewerState {
        VISIBLE,
        GHOST,
        HIDDEN
    }

    /**
     * Stealth applies only between two participants; otherwise the target is VISIBLE. The player
     * themself, teammates and viewers the target is revealed to see a GHOST, and everyone else
     * gets HIDDEN.
     */
    public static ViewerState viewerState(boolean stealthActive,
                                          boolean viewerParticipant,
                                          boolean targetParticipant,
                                          boolean samePlayer,
                                          boolean sameTeam,
                                          boolean revealedToViewer) {
        if (!stealthActive || !viewerParticipant || !targetParticipant) {
            return ViewerState.VISIBLE;
        }
        return samePlayer || sameTeam || revealedToViewer ? ViewerState.GHOST : ViewerState.HIDDEN;
    }

    public static int momentumAfterActivation(int currentMomentum) {
        // Momentum is clamped to 0..SCOUT_MOMENTUM_MAX first; below SCOUT_STEALTH_COST it is
        // returned unchanged rather than going negative.
        int safe = Math.max(0, Math.min(ConvoyAbilityRules.SCOUT_MOMENTUM_MAX, currentMomentum));
        return safe < ConvoyAbilityRules.SCOUT_STEALTH_COST ? safe : safe - ConvoyAbilityRules.SCOUT_STEALTH_COST;
    }

    /**
     * Only a confirmed inside position breaks stealth; an unconfirmed one keeps it.
     */
    public static boolean shouldBreakForControlZone(boolean stealthActive, boolean confirmedInside) {
        return stealthActive && confirmedInside;
    }

    private ConvoyScoutStealthRules() {}
}
