package com.fenvanex.zero.match;

/** Outcome of a match action together with a message for the caller. */
public record MatchActionResult(boolean success, String message) {
    /**
     * Success counterpart of failure(); both carry a message for the caller.
     */
    public static MatchActionResult ok(String message) {
        return new MatchActionResult(true, message);
    }

    public static MatchActionResult failure(String message) {
        return new MatchActionResult(false, message);
    }
}
