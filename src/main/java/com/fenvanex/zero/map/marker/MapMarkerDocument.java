/*
 * Stored shape of one map's marker list, with the format version taken from the store's current
 * constant.
 */
package com.fenvanex.zero.map.marker;

import java.util.ArrayList;
import java.util.List;

final class MapMarkerDocument {
    public int formatVersion = MapMarkerStore.FORMAT_VERSION;
    public String mapId = "";
    public String updatedAt = "";
    public List<MapMarker> markers = new ArrayList<>();
}
