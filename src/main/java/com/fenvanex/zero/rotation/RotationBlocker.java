/*
 * Pairs a restriction severity with its message, defaulting a null type to HARD and a null message
 * to fixed text.
 */
package com.fenvanex.zero.rotation;

public record RotationBlocker(RotationBlockType type, String message) {
    public RotationBlocker {
        type = type == null ? RotationBlockType.HARD : type;
        message = message == null ? "Unknown restriction" : message;
    }
}
