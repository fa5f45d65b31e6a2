/*
 * Validity flag plus issue messages; success has none, and failure copies the given list so later
 * edits by the caller do not show through.
 */
package com.fenvanex.zero.map.snapshot;

import java.util.List;

public record SnapshotValidationResult(boolean valid, List<String> issues) {
	public static SnapshotValidationResult success() {
		return new SnapshotValidationResult(true, List.of());
	}

	public static SnapshotValidationResult failure(List<String> issues) {
		return new SnapshotValidationResult(false, List.copyOf(issues));
	}
}
