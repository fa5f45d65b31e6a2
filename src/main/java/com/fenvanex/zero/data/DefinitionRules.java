package com.fenvanex.zero.data;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Id rules shared by the JSON definitions. Callers normalize first and then check, so the check
 * and every later use see the same form.
 */
public final class DefinitionRules {
    private static final Pattern SIMPLE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,63}");
    /** A namespace and a path separated by one colon, such as "tacz:m4a1". */
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /** Null never matches. */
    public static boolean isSimpleId(String value) {
        return value != null && SIMPLE_ID.matcher(value).matches();
    }

    /**
     * Trims and lowercases with Locale.ROOT. Null stays null, so callers can drop missing values.
     */
    public static String normalizeSimpleId(String value) {
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    /** The value is checked as given: "Tacz:M4A1" and a missing namespace both fail. */
    public static boolean isResourceLocation(String value) {
        return value != null && RESOURCE_LOCATION.matcher(value).matches();
    }

    private DefinitionRules() {}
}
