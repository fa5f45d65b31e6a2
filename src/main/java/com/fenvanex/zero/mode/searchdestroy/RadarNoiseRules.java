/*
 * Turns timestamps into a three-stage radar visibility for a noise: exact, then a question mark,
 * then hidden.
 */
package com.fenvanex.zero.mode.searchdestroy;

public final class RadarNoiseRules {
    public enum Visibility { EXACT, QUESTION, HIDDEN }

    public static Visibility visibility(long now, long exactUntil, long questionUntil) {
        if (now < exactUntil) return Visibility.EXACT;
        if (now < questionUntil) return Visibility.QUESTION;
        return Visibility.HIDDEN;
    }

    public static long questionUntil(long exactUntil, int questionTicks) {
        // Negative ticks are clamped to zero, giving an empty question window. For example,
        // exactUntil 100 with 40 ticks gives 140, so a now of 120 is QUESTION.
        return exactUntil + Math.max(0, questionTicks);
    }

    private RadarNoiseRules() {}
}
