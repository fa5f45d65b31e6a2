/*
 * Picks which menu a player should see from a mode's equipment policy and the current match phase.
 */
package com.fenvanex.zero.equipment;

import com.fenvanex.zero.match.MatchPhase;

public enum ModeMenuTarget {

    READY,

    CLASS,

    BUY,

    UNAVAILABLE;

    public static ModeMenuTarget resolve(

            final ModeEquipmentPolicy policy,

            final MatchPhase phase) {

        // A missing policy is handled as CUSTOM, so it gets the ready menu before the match and
        // nothing afterwards.
        final ModeEquipmentPolicy safePolicy = policy == null

                ? ModeEquipmentPolicy.CUSTOM

                : policy;

        if (safePolicy == ModeEquipmentPolicy.ROUND_BUY) {

            if (phase == MatchPhase.WAITING || phase == MatchPhase.COUNTDOWN) {

                return READY;

            }

            // A null or any later phase falls through to UNAVAILABLE.
            if (phase == MatchPhase.ACTIVE || phase == MatchPhase.PAUSED) {

                return BUY;

            }

            return UNAVAILABLE;

        }

        if (safePolicy == ModeEquipmentPolicy.CUSTOM) {

            return phase == MatchPhase.WAITING || phase == MatchPhase.COUNTDOWN

                    ? READY

                    : UNAVAILABLE;

        }

        // Only CLASS_LOADOUT reaches here, and it gets the class menu in every phase, including a
        // null one.
        return safePolicy.usesClasses() ? CLASS : UNAVAILABLE;

    }

}
