/*
 * Paints the radar terrain grid into one lazily created 160 by 160 dynamic texture registered
 * under a fixed name, whose location() is used for drawing. update makes two passes over the grid:
 * the first fills each cell's block with its terrain colour from RadarRasterRules, the second
 * draws contour edges around walkable cells, so edges overwrite the fill. Every colour goes
 * through toNativeAbgr before it is written.
 */
package com.fenvanex.zero.client.radar;

import com.fenvanex.zero.mode.searchdestroy.RadarRasterRules;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class ClientRadarTexture {
    private static final int CONTOUR = -1066633083;
    private static DynamicTexture texture;
    private static ResourceLocation location;

    private ClientRadarTexture() {}

    public static void update(ClientRadarState.Terrain terrain) {
        // Terrain that is not ready, such as the empty terrain, leaves the texture as it was.
        if (terrain == null || !terrain.ready()) return;
        ensureTexture();
        if (texture == null) return;
        NativeImage image = texture.m_117991_();
        if (image == null) return;
        // Each cell covers a 2 by 2 block, so an 80 by 80 grid fills the 160 by 160 texture
        // exactly; column 3, row 5 covers x 6 to 7 and y 10 to 11.
        int scale = 2;
        for (int row = 0; row < terrain.height(); row++) {
            for (int column = 0; column < terrain.width(); column++) {
                int argb = RadarRasterRules.terrainArgb(terrain.localCell(column, row));
                int color = RadarRasterRules.toNativeAbgr(argb);
                int baseX = column * scale;
                int baseY = row * scale;
                for (int y = 0; y < scale; y++) {
                    for (int x = 0; x < scale; x++) {
                        image.m_84988_(baseX + x, baseY + y, color);
                    }
                }
            }
        }
        int contour = RadarRasterRules.toNativeAbgr(CONTOUR);
        for (int row = 0; row < terrain.height(); row++) {
            for (int column = 0; column < terrain.width(); column++) {
                char cell = terrain.localCell(column, row);
                // Contour edges are drawn only on walkable cells, on each side whose neighbour is
                // not walkable.
                if (!RadarRasterRules.walkable(cell)) continue;
                int baseX = column * scale;
                int baseY = row * scale;
                // Beyond the grid border localCell gives ' ', so whether the outer rim gets an
                // edge depends on how RadarRasterRules rates ' '. With scale 2 the bottom and
                // right edges fall on the block's second row and column.
                if (!RadarRasterRules.walkable(terrain.localCell(column, row - 1))) horizontal(image, baseX, baseY, scale, contour);
                if (!RadarRasterRules.walkable(terrain.localCell(column, row + 1))) horizontal(image, baseX, baseY + scale - 1, scale, contour);
                if (!RadarRasterRules.walkable(terrain.localCell(column - 1, row))) vertical(image, baseX, baseY, scale, contour);
                if (!RadarRasterRules.walkable(terrain.localCell(column + 1, row))) vertical(image, baseX + scale - 1, baseY, scale, contour);
            }
        }
        // Runs once per update, after both passes have written every cell.
        texture.m_117985_();
    }

    public static ResourceLocation location() {
        return location;
    }

    private static void ensureTexture() {
        // Texture and location are built once and reused; if either is null both are built and
        // registered again.
        if (texture != null && location != null) return;
        texture = new DynamicTexture(160, 160, true);
        texture.m_117960_(false, false);
        location = Minecraft.m_91087_().m_91097_().m_118490_("lozariszero_radar_terrain", texture);
    }

    /**
     * Steps length positions rightward from (x, y) in the given colour; vertical does the same
     * downward.
     */
    private static void horizontal(NativeImage image, int x, int y, int length, int color) {
        for (int i = 0; i < length; i++) image.m_84988_(x + i, y, color);
    }

    private static void vertical(NativeImage image, int x, int y, int length, int color) {
        for (int i = 0; i < length; i++) image.m_84988_(x, y + i, color);
    }
}
