/*
 * Fixed block and pixel sizes, plus the origins of a tile-aligned cache area and a player-centred
 * view. The view offset inside the cache picks what is drawn.
 */
package com.fenvanex.zero.mode.searchdestroy;

/** Block and pixel geometry of the radar view and its cached area. */
public final class RadarViewportRules {
    public static final int TILE_BLOCKS = 16;
    public static final int VIEW_BLOCKS = 64;
    public static final int CACHE_BLOCKS = TILE_BLOCKS * 5;
    public static final int PIXELS_PER_BLOCK = 2;
    public static final int RENDER_PIXELS = VIEW_BLOCKS * PIXELS_PER_BLOCK;
    public static final int CACHE_PIXELS = CACHE_BLOCKS * PIXELS_PER_BLOCK;

    public static int cacheOrigin(double playerCoordinate) {
        int player = floor(playerCoordinate);
        // Snaps to the player's tile and backs off two tiles. For example, x=37.5 gives tile 32
        // and origin 0, covering 0 to 79. floorDiv keeps negatives correct: -0.5 gives -48.
        return Math.floorDiv(player, TILE_BLOCKS) * TILE_BLOCKS - TILE_BLOCKS * 2;
    }

    public static int viewOrigin(double playerCoordinate) {
        return floor(playerCoordinate) - VIEW_BLOCKS / 2;
    }

    public static boolean cacheContains(int cacheOrigin, int worldCoordinate) {
        return worldCoordinate >= cacheOrigin
                && worldCoordinate < cacheOrigin + CACHE_BLOCKS;
    }

    /**
     * For the same x=37.5, the view origin is 5, so drawing starts 10 pixels into the cache.
     */
    public static int cachePixelOffset(int viewOrigin, int cacheOrigin) {
        return (viewOrigin - cacheOrigin) * PIXELS_PER_BLOCK;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private RadarViewportRules() {}
}
