/*
 * Lists the three allowed weather values, each paired with the lowercase name that metadata stores
 * and fromCommand matches.
 */
package com.fenvanex.zero.map.metadata;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum MapWeather {
	CLEAR("clear"),
	RAIN("rain"),
	THUNDER("thunder");

	private final String commandName;

	MapWeather(String commandName) {
		this.commandName = commandName;
	}

	public String commandName() {
		return this.commandName;
	}

	/**
	 * Matching ignores case and surrounding spaces; null or any other text gives empty.
	 */
	public static Optional<MapWeather> fromCommand(String rawValue) {
		if (rawValue == null) return Optional.empty();
		String value = rawValue.trim().toLowerCase(Locale.ROOT);
		return Arrays.stream(values()).filter(weather -> weather.commandName.equals(value)).findFirst();
	}
}
