package com.fenvanex.zero.spawn;

import java.util.List;

/**
 * Result of SpawnManager.validateForStart. Only errors stop a start; warnings are reported either
 * way.
 */
public record SpawnValidation(
        boolean valid,
        List<String> errors,
        List<String> warnings
) {
    /** The lists are copied, so later edits to the caller's lists don't change the result. */
    public SpawnValidation {
        errors = errors == null ? List.of() : List.copyOf(errors);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    public static SpawnValidation ok(List<String> warnings) {
        return new SpawnValidation(true, List.of(), warnings);
    }

    public static SpawnValidation failure(List<String> errors, List<String> warnings) {
        return new SpawnValidation(false, errors, warnings);
    }
}
