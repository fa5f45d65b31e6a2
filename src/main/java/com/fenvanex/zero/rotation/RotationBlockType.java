package com.fenvanex.zero.rotation;

/** Severity of each restriction applied to a rotation candidate. */
public enum RotationBlockType {
    /** Missing, disabled, unsafe or structurally incompatible. Never bypassable. */
    HARD,

    /** No back-to-back repeat. Can be ignored by the caller. */
    NO_REPEAT,

    /** Cooldown windows. Can be ignored by the caller. */
    COOLDOWN,

    /** Temporary load-failure lock. Never bypassable. */
    QUARANTINE
}
