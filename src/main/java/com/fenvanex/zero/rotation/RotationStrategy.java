/*
 * Lists the selection strategies, each with a lowercase id; parse maps free text to a strategy.
 */
package com.fenvanex.zero.rotation;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum RotationStrategy {
	SEQUENTIAL("sequential"),
	RANDOM("random"),
	WEIGHTED("weighted"),
	SHUFFLE_BAG("shuffle_bag"),
	VOTE("vote");

	private final String id;

	RotationStrategy(String id) {
		this.id = id;
	}

	public String id() {
		return this.id;
	}

	/**
	 * Trims and lowercases input and maps the aliases "ordered" and "no_repeat" first, so "
	 * Ordered " gives SEQUENTIAL. Null or unknown text gives empty.
	 */
	public static Optional<RotationStrategy> parse(String raw) {
		if (raw == null) {
			return Optional.empty();
		}
		String value = raw.trim().toLowerCase(Locale.ROOT);
		if ("ordered".equals(value)) {
			value = "sequential";
		} else if ("no_repeat".equals(value)) {
			value = "shuffle_bag";
		}
		String normalized = value;
		return Arrays.stream(values()).filter(strategy -> strategy.id.equals(normalized)).findFirst();
	}
}
