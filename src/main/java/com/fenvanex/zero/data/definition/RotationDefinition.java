/*
 * Record describing a rotation: strategy, candidate count, history size, mode policy and locked
 * mode, plus allowed modes, map list, map-mode entries and tags.
 */
package com.fenvanex.zero.data.definition;

import java.util.List;

public record RotationDefinition(
        int schemaVersion,
        String id,
        String displayName,
        boolean enabled,
        String strategy,
        int candidateCount,
        int historySize,
        String modePolicy,
        String lockedMode,
        List<String> allowedModes,
        List<RotationMapDefinition> maps,
        List<RotationEntryDefinition> entries,
        List<String> tags
) {
}
