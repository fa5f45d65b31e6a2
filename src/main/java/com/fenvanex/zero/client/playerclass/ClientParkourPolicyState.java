/*
 * Holds the client's current class parkour policy in one volatile static field and answers
 * per-action questions from it, so answers change as soon as a new policy is accepted.
 */
package com.fenvanex.zero.client.playerclass;

import com.fenvanex.zero.integration.ParCoolClassRestrictionBridge;
import com.fenvanex.zero.movement.ParCoolBridgeRules;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;

public final class ClientParkourPolicyState {
    private static volatile ClassParkourPolicy policy = ClassParkourPolicy.unrestricted();

    private ClientParkourPolicyState() {
    }

    public static void accept(ClassParkourPolicy next) {
        // A null policy is stored as unrestricted, so decision never meets a null policy.
        ClassParkourPolicy resolved = next == null ? ClassParkourPolicy.unrestricted() : next;
        // Bridge client state is cleared only when the policy differs by equals, and before the
        // new one is stored; an equal policy sent again leaves that state alone.
        if (!resolved.equals(policy)) {
            ParCoolClassRestrictionBridge.clearClientState();
        }
        policy = resolved;
    }

    public static ParCoolBridgeRules.Decision decision(String actionName) {
        return policy.decision(actionName);
    }

    public static boolean blocks(String actionName) {
        return decision(actionName).blocksNativeAction();
    }

    public static ClassParkourPolicy current() {
        return policy;
    }

    public static void clear() {
        accept(ClassParkourPolicy.unrestricted());
    }
}
