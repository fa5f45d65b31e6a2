package com.fenvanex.zero.mode.convoy.classrole;

import java.util.Locale;

/** Balance guardrails for Convoy class caps. */
public final class ConvoyClassReleaseBalanceRules {
    /** Recommended maximum per team, 0 for unlimited, or -1 for custom classes without a built-in recommendation. */
    public static int recommendedMaxPerTeam(String rawClassId) {
        // The lookup ignores surrounding spaces and case, so " Medic " gives 2. A null id is
        // treated as custom and returns -1.
        String classId = rawClassId == null ? "" : rawClassId.trim().toLowerCase(Locale.ROOT);
        return switch (classId) {
            case "assault" -> 0;
            case "medic", "gunner", "cleaner", "scout", "demolitionist" -> 2;
            case "sniper", "mechanic", "saboteur" -> 1;
            default -> -1;
        };
    }

    /** @return whether the configured cap is unlimited or higher than a limited recommendation. */
    public static boolean exceedsRecommendation(String classId, int configuredMaxPerTeam) {
        int recommended = recommendedMaxPerTeam(classId);
        // Custom classes and unlimited recommendations are never flagged.
        if (recommended < 0 || recommended == 0) {
            return false;
        }
        // A configured 0 means unlimited, so it exceeds any limited recommendation. For example,
        // sniper with a cap of 2 is flagged, and with a cap of 1 it is not.
        return configuredMaxPerTeam == 0 || configuredMaxPerTeam > recommended;
    }

    /** Human-readable summary of the recommendation.
     */
    public static String summary(String classId) {
        int recommended = recommendedMaxPerTeam(classId);
        if (recommended < 0) {
            return "custom";
        }
        return recommended == 0 ? "unlimited core role" : "max " + recommended + " per team";
    }

    private ConvoyClassReleaseBalanceRules() {
    }
}
