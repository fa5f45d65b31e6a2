/*
 * Keeps prepared convoy deployments in memory, keyed by trimmed lower-case arena id, plus at most
 * one session handoff naming an arena and a map. Every public method is synchronized on the class,
 * so the map and the handoff change together. A handoff can begin only when the arena's deployment
 * has the same map id, and it counts as active only while that still holds; remove for that arena
 * or clear drops it.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Временное серверное registry активных Convoy-подготовок. Не хранит состояние между запусками. */
public final class ConvoyMapRuntimeRegistry {
    /**
     * LinkedHashMap keeps insertion order for all(); putting the same arena again replaces the
     * value but keeps its original position.
     */
    private static final Map<String, PreparedConvoyDeployment> PREPARED = new LinkedHashMap<>();
    private static Handoff handoff;

    public static synchronized void put(PreparedConvoyDeployment deployment) {
        // Keys are normalized, e.g. " Arena1 " and "arena1" hit the same entry, so a new
        // deployment for that arena replaces the old one.
        PREPARED.put(normalize(deployment.arenaId()), deployment);
    }

    public static synchronized Optional<PreparedConvoyDeployment> get(String rawArenaId) {
        return Optional.ofNullable(PREPARED.get(normalize(rawArenaId)));
    }

    public static synchronized Optional<PreparedConvoyDeployment> get(String rawArenaId, String rawMapId) {
        PreparedConvoyDeployment value = PREPARED.get(normalize(rawArenaId));
        if (value == null) return Optional.empty();
        String mapId = normalize(rawMapId);
        // Only the raw map id is normalized; the stored deployment's mapId is compared as it
        // stands.
        return mapId.equals(value.mapId()) ? Optional.of(value) : Optional.empty();
    }

    public static synchronized boolean beginSessionHandoff(String rawArenaId, String rawMapId) {
        String arenaId = normalize(rawArenaId);
        String mapId = normalize(rawMapId);
        if (get(arenaId, mapId).isEmpty()) return false;
        handoff = new Handoff(arenaId, mapId);
        return true;
    }

    public static synchronized boolean handoffActive() {
        if (handoff == null) return false;
        // Rechecks the registry, so removing the deployment, or replacing it with one for another
        // map, makes the handoff inactive even though the field is still set.
        return get(handoff.arenaId(), handoff.mapId()).isPresent();
    }

    public static synchronized void endSessionHandoff() {
        handoff = null;
    }

    /**
     * A null id gives false; otherwise every deployment's binding is scanned for that train id.
     */
    public static synchronized boolean ownsTrain(UUID trainId) {
        return trainId != null && PREPARED.values().stream()
                .anyMatch(value -> trainId.equals(value.binding().trainId()));
    }

    public static synchronized List<PreparedConvoyDeployment> all() {
        // Returns a snapshot copy, so later puts and removes do not change it.
        return List.copyOf(PREPARED.values());
    }

    public static synchronized void remove(String rawArenaId) {
        String arenaId = normalize(rawArenaId);
        PREPARED.remove(arenaId);
        if (handoff != null && handoff.arenaId().equals(arenaId)) handoff = null;
    }

    public static synchronized void clear() {
        PREPARED.clear();
        handoff = null;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record Handoff(String arenaId, String mapId) {
    }

    private ConvoyMapRuntimeRegistry() {
    }
}
