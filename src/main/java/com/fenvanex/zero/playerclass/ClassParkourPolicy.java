/*
 * Decides whether a class may perform a parkour action, answering with a ParCoolBridgeRules
 * decision. The constructor trims the class id and normalizes the profile and blocked list through
 * ClassParkourDefinition. decision checks its cases in a fixed order.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.movement.ParCoolBridgeRules;

import java.util.List;

public record ClassParkourPolicy(
        String classId,
        String profile,
        List<String> blockedActions
) {
    public ClassParkourPolicy {
        classId = classId == null || classId.trim().isEmpty()
                ? ""
                : classId.trim();
        ClassParkourDefinition normalized = new ClassParkourDefinition(
                profile,
                blockedActions
        );
        profile = normalized.profile();
        blockedActions = normalized.blockedActions();
    }

    /**
     * Used for a null definition as well as directly: it has an empty class id, the "full" profile
     * and no blocked actions.
     */
    public static ClassParkourPolicy unrestricted() {
        return new ClassParkourPolicy(
                "",
                "full",
                List.of()
        );
    }

    public static ClassParkourPolicy from(PlayerClassDefinition definition) {
        if (definition == null) {
            return unrestricted();
        }

        return new ClassParkourPolicy(
                definition.id(),
                definition.parkour().profile(),
                definition.parkour().blockedActions()
        );
    }

    /**
     * The class id "search_destroy_bridge" defers entirely to searchDestroyDecision, ignoring the
     * profile. After that, "full" allows everything and "disabled" denies everything. Any other
     * profile denies only actions whose normalized name is in the blocked list.
     */
    public ParCoolBridgeRules.Decision decision(String action) {
        if ("search_destroy_bridge".equals(classId)) {
            return ParCoolBridgeRules.searchDestroyDecision(action);
        }

        if ("full".equals(profile)) {
            return ParCoolBridgeRules.Decision.ALLOW;
        }
        if ("disabled".equals(profile)) {
            return ParCoolBridgeRules.Decision.DENY;
        }
        return blockedActions.contains(ClassParkourDefinition.normalizeAction(action))
                ? ParCoolBridgeRules.Decision.DENY
                : ParCoolBridgeRules.Decision.ALLOW;
    }

    /**
     * True whenever the decision reports that it blocks the native action.
     */
    public boolean blocks(String action) {
        return decision(action).blocksNativeAction();
    }
}
