package com.fenvanex.zero.objective;

import java.util.List;

/**
 * Outcome of ObjectiveManager.check. valid is false when there is at least one error; warnings
 * never make it invalid. zoneCount is the number of zones that apply to the checked mode.
 */
public record ObjectiveCheckResult(
        boolean valid,
        List<String> errors,
        List<String> warnings,
        int zoneCount
) {
    /** The lists are copied, so later edits to the caller's lists don't change the result. */
    public ObjectiveCheckResult {
        errors = errors == null ? List.of() : List.copyOf(errors);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        zoneCount = Math.max(0, zoneCount);
    }
}
