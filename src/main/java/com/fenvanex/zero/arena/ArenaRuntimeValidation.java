/*
 * Immutable outcome of ArenaRuntimeRegistry.prepare. It is either valid with a runtime and
 * warnings, or invalid with errors, warnings and a null runtime.
 */
package com.fenvanex.zero.arena;

import java.util.List;

/**
 * Résultat de préparation d'une arène validée.
 */
public record ArenaRuntimeValidation(
        boolean valid,
        List<String> errors,
        List<String> warnings,
        ArenaRuntime runtime) {

    /**
     * Copying means later changes to the caller's lists do not show up here. List.copyOf rejects a
     * null list and null elements.
     */
    public ArenaRuntimeValidation {
        errors = List.copyOf(errors);
        warnings = List.copyOf(warnings);
    }

    public static ArenaRuntimeValidation failure(List<String> errors, List<String> warnings) {
        return new ArenaRuntimeValidation(false, errors, warnings, null);
    }

    public static ArenaRuntimeValidation success(ArenaRuntime runtime, List<String> warnings) {
        return new ArenaRuntimeValidation(true, List.of(), warnings, runtime);
    }
}
