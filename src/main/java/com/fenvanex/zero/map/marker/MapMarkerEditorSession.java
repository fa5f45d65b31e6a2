/*
 * Holds the editing context for one player on one map: the dimension, an anchor block, a selection
 * box and a visibility flag. Markers store offsets from the anchor. relative turns a world
 * position into such an offset, absolute turns a stored marker back into a world position, and
 * contains checks a world position against the box.
 */
package com.fenvanex.zero.map.marker;

import com.fenvanex.zero.map.selection.SelectionBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MapMarkerEditorSession {
    private final String mapId;
    private final ResourceKey<Level> dimension;
    private final BlockPos anchor;
    private final SelectionBounds bounds;
    private final String source;
    private boolean visible = true;

    public MapMarkerEditorSession(
            String mapId,
            ResourceKey<Level> dimension,
            BlockPos anchor,
            SelectionBounds bounds,
            String source
    ) {
        this.mapId = mapId;
        this.dimension = dimension;
        this.anchor = anchor.m_7949_();
        this.bounds = bounds;
        this.source = source;
    }

    public String mapId() {
        return mapId;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos anchor() {
        return anchor;
    }

    public SelectionBounds bounds() {
        return bounds;
    }

    public String source() {
        return source;
    }

    public boolean visible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The box covers whole blocks, so each upper limit is the max block plus 1.0 and is exclusive:
     * with min 10 and max 12 on an axis, 10.0 through 12.999 pass and 13.0 fails.
     */
    public boolean contains(Vec3 position) {
        return position.f_82479_ >= bounds.min().m_123341_()
                && position.f_82479_ < bounds.max().m_123341_() + 1.0
                && position.f_82480_ >= bounds.min().m_123342_()
                && position.f_82480_ < bounds.max().m_123342_() + 1.0
                && position.f_82481_ >= bounds.min().m_123343_()
                && position.f_82481_ < bounds.max().m_123343_() + 1.0;
    }

    public Vec3 relative(Vec3 position) {
        return position.m_82492_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
    }

    public Vec3 absolute(MapMarker marker) {
        // Example: anchor (100, 64, -20) and offset (2.5, 0, 1) give (102.5, 64, -19).
        return new Vec3(anchor.m_123341_() + marker.x, anchor.m_123342_() + marker.y, anchor.m_123343_() + marker.z);
    }
}
