/*
 * Result of one class-directory load: counts, the issue list, and whether the definitions were
 * activated.
 */
package com.fenvanex.zero.playerclass;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

public record ClassLoadReport(Path directory,
                              Instant loadedAt,
                              int filesScanned,
                              int definitionCount,
                              List<ClassValidationIssue> issues,
                              boolean activated) {

    public ClassLoadReport {
        // A null issue list becomes empty, and any other list is copied so the report cannot
        // change later.
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public int errorCount() {
        return (int) issues.stream().filter(ClassValidationIssue::error).count();
    }

    public int warningCount() {
        // Every issue that is not an error is counted as a warning.
        return issues.size() - errorCount();
    }

    /**
     * Activation alone is not enough; at least one definition must have loaded.
     */
    public boolean ready() {
        return activated && definitionCount > 0;
    }

    /**
     * Placeholder report for a directory that has not been loaded yet, timestamped Instant.EPOCH
     * and not ready.
     */
    public static ClassLoadReport empty(Path directory) {
        return new ClassLoadReport(directory, Instant.EPOCH, 0, 0, List.of(), false);
    }
}
