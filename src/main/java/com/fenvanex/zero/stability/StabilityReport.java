package com.fenvanex.zero.stability;

import java.time.Instant;
import java.util.List;

/**
 * What one StabilityDoctor run found. issues keeps the doctor's order (errors first);
 * repairsApplied is 0 when repair was not requested.
 */
public record StabilityReport(
        Instant createdAt,
        boolean repair,
        int repairsApplied,
        List<StabilityIssue> issues
) {
    public StabilityReport {
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public long errorCount() {
        return count(StabilitySeverity.ERROR);
    }

    public long warningCount() {
        return count(StabilitySeverity.WARNING);
    }

    public long infoCount() {
        return count(StabilitySeverity.INFO);
    }

    /** Warnings and info lines don't make a report unhealthy; only errors do. */
    public boolean healthy() {
        return errorCount() == 0;
    }

    private long count(StabilitySeverity severity) {
        return issues.stream().filter(issue -> issue.severity() == severity).count();
    }
}
