/*
 * Keeps the latest radar terrain grid sent by the server and hands it only to callers asking for
 * the same match id. Each accepted packet replaces the whole grid and redraws ClientRadarTexture
 * from it at once.
 */
package com.fenvanex.zero.client.radar;

import com.fenvanex.zero.network.packet.RadarTerrainPacket;

public final class ClientRadarState {
    private static Terrain terrain = Terrain.empty();

    private ClientRadarState() {}

    public static void accept(RadarTerrainPacket packet) {
        if (packet == null) return;
        // Only 80 by 80 grids whose cells string holds exactly 6400 characters are kept; any other
        // packet is dropped and the previous terrain stays.
        if (packet.width() != 80 || packet.height() != 80
                || packet.cells().length() != packet.width() * packet.height()) {
            return;
        }
        terrain = new Terrain(packet.matchId(), packet.revision(), packet.originX(), packet.originZ(),
                packet.width(), packet.height(), packet.floorIndex(), packet.floorCount(), packet.floorY(),
                packet.cells());
        ClientRadarTexture.update(terrain);
    }

    public static Terrain terrain(String matchId) {
        // A null match id compares as the empty string; on a mismatch a fresh empty terrain comes
        // back, never the stored one.
        return terrain.matchId().equals(matchId == null ? "" : matchId) ? terrain : Terrain.empty();
    }

    public static void clear() {
        // Only the stored grid is reset; the radar texture keeps its last drawn contents.
        terrain = Terrain.empty();
    }

    public record Terrain(
            String matchId,
            long revision,
            int originX,
            int originZ,
            int width,
            int height,
            int floorIndex,
            int floorCount,
            int floorY,
            String cells
    ) {
        public static Terrain empty() {
            return new Terrain("", 0L, 0, 0, 0, 0, 1, 1, 0, "");
        }

        public boolean ready() {
            // The empty terrain is never ready, because its width and height are zero.
            return width > 0 && height > 0 && cells.length() == width * height;
        }

        public char cell(int worldX, int worldZ) {
            // With origin (100, -40), world (103, -35) becomes column 3, row 5, read at index 5 *
            // 80 + 3 = 403.
            return localCell(worldX - originX, worldZ - originZ);
        }

        public char localCell(int column, int row) {
            // Coordinates outside the grid give ' ' instead of throwing.
            if (column < 0 || column >= width || row < 0 || row >= height) return ' ';
            return cells.charAt(row * width + column);
        }
    }
}
