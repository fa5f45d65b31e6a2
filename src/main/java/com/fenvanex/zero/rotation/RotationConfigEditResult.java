/*
 * Success flag plus a message for the user, built through the ok and failure factories.
 */
package com.fenvanex.zero.rotation;

public record RotationConfigEditResult(boolean success, String message) {
    public static RotationConfigEditResult ok(String message) { return new RotationConfigEditResult(true, message); }
    public static RotationConfigEditResult failure(String message) { return new RotationConfigEditResult(false, message); }
}
