/*
 * Holds the editable settings of one map as plain public fields that the store reads and writes as
 * JSON, with a copy method that gives callers a separate instance.
 */
package com.fenvanex.zero.map.metadata;

import java.util.ArrayList;
import java.util.List;

public final class MapMetadata {
	public int formatVersion = MapMetadataStore.FORMAT_VERSION;
	public String mapId = "";
	public String updatedAt = "";
	public String displayName = "";
	public String description = "";
	public String author = "";
	public boolean enabled = true;
	public int minPlayers = 2;
	public int maxPlayers = 16;
	public int weight = 10;
	public int cooldownMatches = 2;
	public List<String> supportedModes = new ArrayList<>();
	public int timeOfDay = 6000;
	public String weather = MapWeather.CLEAR.commandName();
	public boolean allowBlockDamage = true;
	public boolean allowParCool = true;
	/**
	 * Validation accepts 0 here, or any value from 60 to 7200 seconds.
	 */
	public int searchDestroyRoundSeconds = 0;
	public List<String> tags = new ArrayList<>();

	/**
	 * Strings are shared because they are immutable, but both lists are rebuilt as new ArrayLists,
	 * so editing the copy's lists never touches this object; a null list becomes an empty one.
	 */
	public MapMetadata copy() {
		MapMetadata copy = new MapMetadata();
		copy.formatVersion = this.formatVersion;
		copy.mapId = this.mapId;
		copy.updatedAt = this.updatedAt;
		copy.displayName = this.displayName;
		copy.description = this.description;
		copy.author = this.author;
		copy.enabled = this.enabled;
		copy.minPlayers = this.minPlayers;
		copy.maxPlayers = this.maxPlayers;
		copy.weight = this.weight;
		copy.cooldownMatches = this.cooldownMatches;
		copy.supportedModes = this.supportedModes == null ? new ArrayList<>() : new ArrayList<>(this.supportedModes);
		copy.timeOfDay = this.timeOfDay;
		copy.weather = this.weather;
		copy.allowBlockDamage = this.allowBlockDamage;
		copy.allowParCool = this.allowParCool;
		copy.searchDestroyRoundSeconds = this.searchDestroyRoundSeconds;
		copy.tags = this.tags == null ? new ArrayList<>() : new ArrayList<>(this.tags);
		return copy;
	}
}
