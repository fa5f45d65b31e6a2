/*
 * Defines three relaxation levels with lowercase ids; fromId parses trimmed, case-insensitive text
 * and falls back to STRICT for null or unknown input.
 */
package com.fenvanex.zero.rotation;

import java.util.Locale;

public enum RotationRelaxation {
	STRICT,
	NO_REPEAT_RELAXED,
	COOLDOWN_RELAXED;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public static RotationRelaxation fromId(String raw) {
		if (raw == null) {
			return STRICT;
		}
		try {
			return RotationRelaxation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			return STRICT;
		}
	}
}
