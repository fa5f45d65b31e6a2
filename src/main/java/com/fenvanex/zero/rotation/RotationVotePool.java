/*
 * Immutable set of vote candidates with its context; the constructor replaces null with defaults,
 * clamps a negative player count to zero and copies candidates.
 */
package com.fenvanex.zero.rotation;

import java.util.List;

public record RotationVotePool(
		String rotationId,
		int playerCount,
		long decisionSeed,
		RotationRelaxation relaxation,
		List<RotationCandidateEvaluation> candidates) {
	public RotationVotePool {
		rotationId = rotationId == null ? "" : rotationId;
		playerCount = Math.max(0, playerCount);
		relaxation = relaxation == null ? RotationRelaxation.STRICT : relaxation;
		candidates = List.copyOf(candidates == null ? List.of() : candidates);
	}

	/**
	 * True only when at least one candidate remains after construction.
	 */
	public boolean available() {
		return !this.candidates.isEmpty();
	}
}
