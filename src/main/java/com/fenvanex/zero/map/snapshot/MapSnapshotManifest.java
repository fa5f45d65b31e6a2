/*
 * Mutable field holder for snapshot metadata; LoadedMapSnapshot.decode checks the sizes and volume
 * against the decoded data.
 */
package com.fenvanex.zero.map.snapshot;

/** Metadata stored separately from the snapshot data. */
public final class MapSnapshotManifest {
	public int formatVersion;
	public String id;
	public String savedAt;
	public String sourceDimension;
	public int sizeX;
	public int sizeY;
	public int sizeZ;
	public long volume;
	public int anchorX;
	public int anchorY;
	public int anchorZ;
	public int paletteSize;
	public int blockEntityCount;
	public String sha256;
}
