/*
 * Checks and cleans map metadata: validate sorts every problem into errors, which make the result
 * invalid, and warnings, which do not, while normalize rewrites fields into the form the store
 * saves. The store calls normalize before validate, so trimming, lowercasing and duplicate removal
 * happen before the checks run. Mode and tag lists go through the same ID helpers, and only modes
 * are compared against a set of known IDs.
 */
package com.fenvanex.zero.map.metadata;

import com.fenvanex.zero.data.DefinitionRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MapMetadataRules {
	public static final int MAX_DISPLAY_NAME_LENGTH = 96;
	public static final int MAX_DESCRIPTION_LENGTH = 512;
	public static final int MAX_AUTHOR_LENGTH = 96;
	public static final int MAX_PLAYERS = 256;
	public static final int MAX_WEIGHT = 1_000_000;
	public static final int MAX_COOLDOWN = 10_000;
	/**
	 * Two hours, 7200 seconds.
	 */
	public static final int MAX_SEARCH_DESTROY_ROUND_SECONDS = 2 * 60 * 60;

	/**
	 * No check stops the others, so one call reports every error; expectedMapId must be non-null
	 * because equals is called on it.
	 */
	public static MapMetadataValidationResult validate(MapMetadata metadata, String expectedMapId, Set<String> knownModeIds) {
		List<String> errors = new ArrayList<>();
		List<String> warnings = new ArrayList<>();
		if (metadata == null) {
			return new MapMetadataValidationResult(false, List.of("Metadata object is missing"), List.of());
		}

		if (metadata.formatVersion != MapMetadataStore.FORMAT_VERSION) {
			errors.add("Unsupported metadata format version: " + metadata.formatVersion);
		}
		if (!expectedMapId.equals(metadata.mapId)) {
			errors.add("metadata mapId does not match the snapshot directory");
		}
		if (blank(metadata.displayName)) {
			errors.add("displayName must not be blank");
		} else if (metadata.displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
			errors.add("displayName is longer than " + MAX_DISPLAY_NAME_LENGTH + " characters");
		}
		if (safe(metadata.description).length() > MAX_DESCRIPTION_LENGTH) {
			errors.add("description is longer than " + MAX_DESCRIPTION_LENGTH + " characters");
		}
		if (safe(metadata.author).length() > MAX_AUTHOR_LENGTH) {
			errors.add("author is longer than " + MAX_AUTHOR_LENGTH + " characters");
		}
		if (metadata.minPlayers < 1 || metadata.minPlayers > MAX_PLAYERS) errors.add("minPlayers must be between 1 and " + MAX_PLAYERS);
		// Compared against minPlayers as stored, so minPlayers 4 with maxPlayers 2 fails here even
		// though minPlayers itself is valid.
		if (metadata.maxPlayers < metadata.minPlayers || metadata.maxPlayers > MAX_PLAYERS) errors.add("maxPlayers must be between minPlayers and " + MAX_PLAYERS);
		if (metadata.weight < 0 || metadata.weight > MAX_WEIGHT) errors.add("weight must be between 0 and " + MAX_WEIGHT);
		if (metadata.cooldownMatches < 0 || metadata.cooldownMatches > MAX_COOLDOWN) errors.add("cooldownMatches must be between 0 and " + MAX_COOLDOWN);
		if (metadata.timeOfDay < 0 || metadata.timeOfDay > 23_999) errors.add("timeOfDay must be between 0 and 23999");
		// Values 1 to 59 fall to the else branch: 30 gives the second message, while -5 or 7201
		// gives the first.
		if (metadata.searchDestroyRoundSeconds < 0 || metadata.searchDestroyRoundSeconds > MAX_SEARCH_DESTROY_ROUND_SECONDS) {
			errors.add("searchDestroyRoundSeconds must be 0 or between 60 and " + MAX_SEARCH_DESTROY_ROUND_SECONDS);
		} else if (metadata.searchDestroyRoundSeconds > 0 && metadata.searchDestroyRoundSeconds < 60) {
			errors.add("searchDestroyRoundSeconds must be 0 or at least 60");
		}
		// fromCommand trims and lowercases, so a value such as " Rain " passes even before
		// normalize.
		if (MapWeather.fromCommand(metadata.weather).isEmpty()) errors.add("weather must be clear, rain or thunder");

		validateTokens("supportedModes", metadata.supportedModes, knownModeIds, true, errors, warnings);
		// Tags pass an empty known set and false, so they never get unknown-ID warnings.
		validateTokens("tags", metadata.tags, Set.of(), false, errors, warnings);

		if (!metadata.enabled) warnings.add("Map is disabled and will be ignored by automatic rotation");
		// A null list gives both this warning and the array error from validateTokens.
		if (metadata.supportedModes == null || metadata.supportedModes.isEmpty()) warnings.add("Map has no supported game modes");
		if (blank(metadata.author)) warnings.add("Map author is not set");

		return new MapMetadataValidationResult(errors.isEmpty(), errors, warnings);
	}

	/**
	 * Rewrites fields in place without clamping any number; mapId and formatVersion are forced, so
	 * the matching checks in validate pass afterward.
	 */
	public static void normalize(MapMetadata metadata, String mapId) {
		metadata.formatVersion = MapMetadataStore.FORMAT_VERSION;
		metadata.mapId = mapId;
		metadata.displayName = safe(metadata.displayName).trim();
		metadata.description = safe(metadata.description).trim();
		metadata.author = safe(metadata.author).trim();
		metadata.weather = safe(metadata.weather).trim().toLowerCase(Locale.ROOT);
		metadata.supportedModes = normalizeTokens(metadata.supportedModes);
		metadata.tags = normalizeTokens(metadata.tags);
	}

	/**
	 * Each entry is normalized before it is checked, and an invalid entry skips the duplicate and
	 * unknown checks. Duplicates are found after normalization, so two spellings of one ID
	 * collide. An empty known set turns off unknown warnings.
	 */
	private static void validateTokens(String field, List<String> values, Set<String> knownValues, boolean warnUnknown, List<String> errors, List<String> warnings) {
		if (values == null) {
			errors.add(field + " must be an array");
			return;
		}
		Set<String> unique = new HashSet<>();
		for (String rawValue : values) {
			String value = DefinitionRules.normalizeSimpleId(rawValue);
			if (!DefinitionRules.isSimpleId(value)) {
				errors.add(field + " contains invalid ID: " + rawValue);
				continue;
			}
			if (!unique.add(value)) errors.add(field + " contains duplicate ID: " + value);
			if (warnUnknown && !knownValues.isEmpty() && !knownValues.contains(value)) {
				warnings.add("Unknown game mode referenced by metadata: " + value);
			}
		}
	}

	/**
	 * Drops entries that normalize to null and any later repeats, then sorts in natural string
	 * order: entries normalizing to tdm, ctf, tdm become [ctf, tdm]. Non-null entries that are not
	 * valid IDs stay in the list for validate to report.
	 */
	private static List<String> normalizeTokens(List<String> values) {
		if (values == null) return new ArrayList<>();
		List<String> normalized = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String rawValue : values) {
			String value = DefinitionRules.normalizeSimpleId(rawValue);
			if (value != null && seen.add(value)) normalized.add(value);
		}
		normalized.sort(String::compareTo);
		return normalized;
	}

	private static boolean blank(String value) {
		return value == null || value.isBlank();
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}

	private MapMetadataRules() {
	}
}
