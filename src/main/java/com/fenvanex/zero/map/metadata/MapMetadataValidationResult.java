/*
 * Immutable validation outcome holding unmodifiable copies of the error and warning lists.
 */
package com.fenvanex.zero.map.metadata;

import java.util.List;

public record MapMetadataValidationResult(boolean valid, List<String> errors, List<String> warnings) {
	public MapMetadataValidationResult {
		errors = List.copyOf(errors);
		warnings = List.copyOf(warnings);
	}
}
