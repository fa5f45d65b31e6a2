/*
 * Decides whether the scout's legacy primary gun should become the fallback: only when the class
 * id is scout, the configured gun is the legacy id, that gun is unavailable, and the fallback is
 * available.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import java.util.Locale;

public final class ConvoyScoutCompatibilityRules {
    public static final String CLASS_ID = "scout";
    public static final String LEGACY_PRIMARY = "tacz:mp5a5";
    public static final String FALLBACK_PRIMARY = "tacz:p90";

    public static boolean shouldRestore(String rawClassId,
                                        String rawPrimaryGunId,
                                        boolean configuredGunAvailable,
                                        boolean fallbackGunAvailable) {
        return CLASS_ID.equals(normalize(rawClassId))
                && LEGACY_PRIMARY.equals(normalize(rawPrimaryGunId))
                && !configuredGunAvailable
                && fallbackGunAvailable;
    }

    private static String normalize(String value) {
        // Null becomes empty and case and surrounding spaces are ignored, so " TACZ:MP5A5 "
        // matches LEGACY_PRIMARY.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private ConvoyScoutCompatibilityRules() {}
}
