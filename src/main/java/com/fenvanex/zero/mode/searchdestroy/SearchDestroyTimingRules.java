/*
 * Resolves round length and bomb fuse time, clamping them into fixed ranges and mapping each
 * LEGACY value to its DEFAULT.
 */
package com.fenvanex.zero.mode.searchdestroy;

public final class SearchDestroyTimingRules {
    public static final int DEFAULT_ROUND_SECONDS = 105;
    public static final int LEGACY_ROUND_SECONDS = 900;
    public static final int DEFAULT_FUSE_TICKS = 800;
    public static final int LEGACY_FUSE_TICKS = 900;

    private SearchDestroyTimingRules() {
    }

    public static int resolveSeconds(int globalSeconds, int mapSeconds) {
        int safeGlobal = normalizeGlobalSeconds(globalSeconds);
        // A map value from 60 to 7200 wins. Anything else, such as 0, falls back to the normalized
        // global value.
        return mapSeconds >= 60 && mapSeconds <= 7200 ? mapSeconds : safeGlobal;
    }

    public static int normalizeGlobalSeconds(int value) {
        // 900 becomes 105. Other values are clamped, so 30 becomes 60.
        return value == LEGACY_ROUND_SECONDS ? DEFAULT_ROUND_SECONDS : Math.max(60, Math.min(7200, value));
    }

    public static int resolveFuseTicks(int configuredTicks) {
        // 900 becomes 800. Other values are clamped to 100..2400.
        return configuredTicks == LEGACY_FUSE_TICKS
                ? DEFAULT_FUSE_TICKS
                : Math.max(100, Math.min(2400, configuredTicks));
    }
}
