/*
 * Immutable outcome of a rotation selection attempt; the constructor turns a null message into an
 * empty string and copies the evaluations list, with null giving an empty list.
 */
package com.fenvanex.zero.rotation;

import java.util.List;

public record RotationSelectionResult(
		boolean success,
		String message,
		RotationPendingSelection selection,
		List<RotationCandidateEvaluation> evaluations) {
	public RotationSelectionResult {
		message = message == null ? "" : message;
		evaluations = List.copyOf(evaluations == null ? List.of() : evaluations);
	}

	public static RotationSelectionResult failure(String message, List<RotationCandidateEvaluation> evaluations) {
		return new RotationSelectionResult(false, message, null, evaluations);
	}

	public static RotationSelectionResult success(
			RotationPendingSelection selection,
			List<RotationCandidateEvaluation> evaluations) {
		// The message uses the candidate key, so selection and its candidate must be non-null
		// here.
		return new RotationSelectionResult(true, "Selected " + selection.candidate().key(), selection, evaluations);
	}
}
