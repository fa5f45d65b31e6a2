package com.fenvanex.zero.mode.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The active mode's HUD state as HudSnapshotPacket sends it. runtimeId names the mode runtime,
 * stateId its current phase, and the counters and labels carry mode-specific values by key.
 */
public record ModeHudState(
        String runtimeId,
        String stateId,
        String headline,
        String detail,
        boolean overtime,
        Map<String, Integer> counters,
        Map<String, String> labels
) {
    /**
     * Null texts become "" and null maps empty, because the packet writes every field. The maps
     * are copied in their iteration order, which is the order they go on the wire, and cannot be
     * changed afterwards; entries with a null key or value are dropped.
     */
    public ModeHudState {
        runtimeId = runtimeId == null ? "" : runtimeId;
        stateId = stateId == null ? "" : stateId;
        headline = headline == null ? "" : headline;
        detail = detail == null ? "" : detail;
        counters = copy(counters);
        labels = copy(labels);
    }

    /** A runtime with nothing to show: state "idle", no texts, counters or labels. */
    public static ModeHudState empty(String runtimeId) {
        return new ModeHudState(runtimeId, "idle", "", "", false, Map.of(), Map.of());
    }

    private static <V> Map<String, V> copy(Map<String, V> values) {
        LinkedHashMap<String, V> copy = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((key, value) -> {
                if (key != null && value != null) copy.put(key, value);
            });
        }
        return Collections.unmodifiableMap(copy);
    }
}
