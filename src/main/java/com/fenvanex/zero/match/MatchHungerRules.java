package com.fenvanex.zero.match;

/** Pure hunger policy for participants of an active match. */
public final class MatchHungerRules {
    /**
     * Food level held fixed for participants, with saturation and exhaustion held at zero.
     */
    public static final int CONTROLLED_FOOD_LEVEL = 17;
    public static final float CONTROLLED_SATURATION = 0F;
    public static final float CONTROLLED_EXHAUSTION = 0F;

    public static boolean applies(boolean sessionPresent, MatchRole role) {
        // Applies only inside a session and only to PARTICIPANT; a null role never applies.
        return sessionPresent && role == MatchRole.PARTICIPANT;
    }

    private MatchHungerRules() {}
}
