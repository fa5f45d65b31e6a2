/*
 * Summarizes a validate run: whether convoy files exist, whether no issue was found, the issue
 * texts, and counts of train blocks, block entities, glue volumes and checkpoints.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.List;

public record ConvoyMapValidationResult(
        boolean present,
        boolean valid,
        List<String> issues,
        int trainBlockCount,
        int trainBlockEntityCount,
        int glueVolumeCount,
        int checkpointCount) {
    public ConvoyMapValidationResult {
        // A null issue list becomes empty, otherwise List.copyOf makes it unmodifiable; negative
        // counts clamp to zero.
        issues = List.copyOf(issues == null ? List.of() : issues);
        trainBlockCount = Math.max(0, trainBlockCount);
        trainBlockEntityCount = Math.max(0, trainBlockEntityCount);
        glueVolumeCount = Math.max(0, glueVolumeCount);
        checkpointCount = Math.max(0, checkpointCount);
    }

    /**
     * A map without convoy files counts as valid, with no issues and zero counts.
     */
    public static ConvoyMapValidationResult absent() {
        return new ConvoyMapValidationResult(false, true, List.of(), 0, 0, 0, 0);
    }
}
