/*
 * Records the outcome of one data load: its source directory, load time, files scanned,
 * per-category definition counts and validation issues. Error and warning counts are recomputed
 * from the issues on each call. ready() depends only on errors, so warnings never block readiness.
 */
package com.fenvanex.zero.data;

import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class DataLoadReport {
    private final Path rootDirectory;
    private final Instant loadedAt;
    private final int filesScanned;
    private final Map<DataCategory, Integer> definitionCounts;
    private final List<ValidationIssue> issues;

    public DataLoadReport(Path rootDirectory, Instant loadedAt, int filesScanned,
                          Map<DataCategory, Integer> definitionCounts, List<ValidationIssue> issues) {
        this.rootDirectory = rootDirectory;
        this.loadedAt = loadedAt;
        this.filesScanned = filesScanned;
        // Both collections are copied into unmodifiable ones, so later changes to the caller's map
        // or list do not affect the report.
        this.definitionCounts = Map.copyOf(new EnumMap<>(definitionCounts));
        this.issues = List.copyOf(issues);
    }

    /**
     * Lists every category at 0 with no issues, so an empty report counts as ready().
     */
    public static DataLoadReport empty(Path rootDirectory) {
        EnumMap<DataCategory, Integer> counts = new EnumMap<>(DataCategory.class);
        for (DataCategory category : DataCategory.values()) counts.put(category, 0);
        return new DataLoadReport(rootDirectory, Instant.EPOCH, 0, counts, List.of());
    }

    public Path rootDirectory() { return rootDirectory; }
    public Instant loadedAt() { return loadedAt; }
    public int filesScanned() { return filesScanned; }
    /**
     * A category absent from the map reads as 0.
     */
    public int definitionCount(DataCategory category) { return definitionCounts.getOrDefault(category, 0); }
    public Map<DataCategory, Integer> definitionCounts() { return definitionCounts; }
    public List<ValidationIssue> issues() { return issues; }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationSeverity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationSeverity.WARNING).count();
    }

    public boolean ready() { return errorCount() == 0; }
}
