/*
 * Pairs a snapshot id and its manifest with its directory, data-file and manifest-file paths.
 */
package com.fenvanex.zero.map.snapshot;

import java.nio.file.Path;

public record MapSnapshotInfo(
	String id,
	MapSnapshotManifest manifest,
	Path directory,
	Path snapshotFile,
	Path manifestFile
) {
}
