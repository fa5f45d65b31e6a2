/*
 * Keeps one MapSelection per player UUID in a static concurrent map. getOrCreate lazily makes an
 * empty selection, while get never creates one; clear and clearAll remove entries.
 */
package com.fenvanex.zero.map.selection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Server-side selection store, one selection per player. */
public final class SelectionManager {
	private static final Map<UUID, MapSelection> SELECTIONS = new ConcurrentHashMap<>();

	public static MapSelection getOrCreate(UUID playerId) {
		// computeIfAbsent creates the entry atomically, so concurrent first calls for one player
		// share a single instance.
		return SELECTIONS.computeIfAbsent(playerId, ignored -> new MapSelection());
	}

	public static Optional<MapSelection> get(UUID playerId) {
		return Optional.ofNullable(SELECTIONS.get(playerId));
	}

	public static void clear(UUID playerId) {
		SELECTIONS.remove(playerId);
	}

	public static void clearAll() {
		SELECTIONS.clear();
	}

	private SelectionManager() {}
}
