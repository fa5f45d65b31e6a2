/*
 * Success flag plus message returned by arena actions; ok and failure fix the flag.
 */
package com.fenvanex.zero.arena;

public record ArenaActionResult(boolean success, String message) {
    public static ArenaActionResult ok(String message) {
        return new ArenaActionResult(true, message);
    }

    public static ArenaActionResult failure(String message) {
        return new ArenaActionResult(false, message);
    }
}
