/*
 * Pairs a success flag and a message with the FlowSession an action produced; ok and failure
 * differ only in the flag.
 */
package com.fenvanex.zero.flow;

public record FlowActionResult(

        boolean success,

        String message,

        FlowSession session) {

    public static FlowActionResult ok(

            final String message,

            final FlowSession session) {

        return new FlowActionResult(true, message, session);

    }

    public static FlowActionResult failure(

            final String message,

            final FlowSession session) {

        return new FlowActionResult(false, message, session);

    }

}
