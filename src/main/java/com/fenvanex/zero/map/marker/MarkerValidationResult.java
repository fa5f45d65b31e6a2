/*
 * Immutable result of MapMarkerStore.validate: a validity flag, the issue messages, and how many
 * marker entries were read.
 */
package com.fenvanex.zero.map.marker;

import java.util.List;

public record MarkerValidationResult(boolean valid, List<String> issues, int markerCount) {
    public MarkerValidationResult {
        // List.copyOf makes the record's list unmodifiable and rejects a null list or null
        // messages.
        issues = List.copyOf(issues);
    }

    public static MarkerValidationResult success(int markerCount) {
        return new MarkerValidationResult(true, List.of(), markerCount);
    }

    public static MarkerValidationResult failure(List<String> issues, int markerCount) {
        return new MarkerValidationResult(false, issues, markerCount);
    }
}
