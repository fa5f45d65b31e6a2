/*
 * Returns the cues due at one exact detonation age: a secondary blast at tick 2, a fireball at 5,
 * smoke at 9, 14 and 20, and afterglow at 28. Every other age yields an empty set, including every
 * age from DURATION_TICKS on.
 */
package com.fenvanex.zero.bomb;

import java.util.EnumSet;

/** Deterministic blast cue schedule keyed by the detonation age in ticks. */
public final class BombDetonationTimeline {
    public static final int DURATION_TICKS = 36;

    public enum Beat {
        SECONDARY_BLAST,
        FIREBALL,
        SMOKE_COLUMN,
        AFTERGLOW
    }

    public static EnumSet<Beat> beatsAt(int ageTicks) {
        EnumSet<Beat> beats = EnumSet.noneOf(Beat.class);
        if (ageTicks == 2) beats.add(Beat.SECONDARY_BLAST);
        if (ageTicks == 5) beats.add(Beat.FIREBALL);
        if (ageTicks == 9 || ageTicks == 14 || ageTicks == 20) beats.add(Beat.SMOKE_COLUMN);
        if (ageTicks == 28) beats.add(Beat.AFTERGLOW);
        return beats;
    }

    private BombDetonationTimeline() {}
}
