/*
 * Holds a task's type, status, progress counts, stage and error for display; progressPercent
 * returns 0 when total is not positive and otherwise clamps processed/total to 0..100.
 */
package com.fenvanex.zero.map.task;

/** Compact player-facing status of a map task. */
public record MapTaskView(
        MapTaskType type,
        MapTaskStatus status,
        String mapId,
        long processed,
        long total,
        String stage,
        String error) {

    public double progressPercent() {
        if (total <= 0L) {
            return 0.0D;
        }
        return Math.min(100.0D, Math.max(0.0D, processed * 100.0D / total));
    }
}
