/*
 * Keeps radar data for the search-and-destroy style mode: timed enemy contacts revealed to a team,
 * the floor heights found in each prepared arena, and terrain tiles sent to each viewer.
 * revealForTeam records or extends a contact, and tick prunes contacts whose question window has
 * passed. appendHud writes floor counters and a packed contact list into the HUD maps, and sends a
 * terrain packet when the viewer's view key changes. Every public method is synchronized on the
 * singleton, so the four maps are only touched while holding that lock. initialize and clear empty
 * all of them.
 */
package com.fenvanex.zero.mode.searchdestroy;

import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.bomb.BombState;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.network.packet.RadarTerrainPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SearchDestroyRadarManager {
    private static final SearchDestroyRadarManager INSTANCE = new SearchDestroyRadarManager();
    /**
     * Holds 64 characters, so buildTerrainTile uses index 32 + relativeHeight * 7; for
     * relativeHeight -2..2 that is 18, 25, 32, 39 or 46, which the clamp there leaves unchanged.
     */
    private static final String HEIGHTS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";
    /**
     * Cell count on the longer arena axis when sampling for floors; the shorter axis is scaled
     * down proportionally but never below MIN_GRID.
     */
    private static final int MAX_GRID = 52;
    private static final int MIN_GRID = 20;
    private static final int MAX_FLOORS = 8;
    /**
     * Search reach above and below the floor height in buildTerrainTile, giving up to five
     * candidate feet heights per cell.
     */
    private static final int FLOOR_SAMPLE_RADIUS = 2;
    private static final int MAX_TERRAIN_TILE_CACHE_ENTRIES = 1024;

    /**
     * Keyed by viewing team and source player, so one player can hold separate, independently
     * timed contacts for different teams.
     */
    private final Map<ContactKey, NoiseContact> noise = new HashMap<>();
    /**
     * Keyed by arena id plus preparedAt, so re-preparing an arena builds a fresh atlas; old
     * entries stay until clear.
     */
    private final Map<String, RadarAtlas> mapCache = new HashMap<>();
    /**
     * Last view sent to each player; syncTerrain skips resending while it matches, and
     * forgetViewer drops it so the next HUD update resends.
     */
    private final Map<UUID, TerrainViewKey> sentTerrain = new HashMap<>();
    /**
     * The third constructor argument, true, gives access order, so removeEldestEntry evicts the
     * least recently used tile once the map holds more than 1024 entries.
     */
    private final LinkedHashMap<TerrainTileKey, String> terrainTileCache = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TerrainTileKey, String> eldest) {
            return size() > MAX_TERRAIN_TILE_CACHE_ENTRIES;
        }
    };

    private SearchDestroyRadarManager() {
    }

    public static SearchDestroyRadarManager get() {
        return INSTANCE;
    }

    /**
     * Empties all four maps; clear just delegates here.
     */
    public synchronized void initialize() {
        noise.clear();
        mapCache.clear();
        terrainTileCache.clear();
        sentTerrain.clear();
    }

    public synchronized void clear() {
        initialize();
    }

    public synchronized void forgetViewer(UUID playerId) {
        if (playerId != null) {
            sentTerrain.remove(playerId);
        }
    }

    /**
     * Expired contacts are pruned on every call; the session and round checks do not change that
     * outcome.
     */
    public synchronized void tick(MinecraftServer server, MatchSession session) {
        RoundState round = RoundManager.get().state(server).orElse(null);
        long now = server.m_129783_().m_46467_();
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE
                || round == null || round.phase() != RoundPhase.ACTIVE) {
            removeExpired(now);
            return;
        }
        removeExpired(now);
    }

    /**
     * Ignored unless the session mode is supported, the round is active, and the source is a
     * living member of a team other than viewerTeam. The match phase itself is not checked here.
     */
    public synchronized void revealForTeam(ServerPlayer source, MatchTeam viewerTeam, int exactTicks) {
        if (source == null || source.m_20194_() == null || !viewerTeam.playable()) {
            return;
        }
        MinecraftServer server = source.m_20194_();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        MatchMember member = session == null ? null : session.member(source.m_20148_()).orElse(null);
        if (!supports(session) || round == null || round.phase() != RoundPhase.ACTIVE
                || member == null || member.team() == viewerTeam
                || !round.alive().contains(source.m_20148_())) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        reveal(source, viewerTeam, now, exactTicks);
    }

    /**
     * Writes the floor index as 1-based, the floor count, and the floor height times 100 (a floor
     * at 64 gives 6400). An offline viewer is matched against the first floor height and gets no
     * terrain packet.
     */
    public synchronized void appendHud(MinecraftServer server, MatchSession session, UUID viewerId,
            LinkedHashMap<String, Integer> counters, LinkedHashMap<String, String> labels) {
        if (!supports(session) || viewerId == null) {
            return;
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        MatchMember viewer = session.member(viewerId).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        if (arena == null || viewer == null || round == null) {
            return;
        }
        ServerPlayer viewerPlayer = server.m_6846_().m_11259_(viewerId);
        RadarAtlas atlas = radarAtlas(server, arena);
        int floorIndex = RadarFloorRules.closestFloorIndex(atlas.floorYs(),
                viewerPlayer == null ? atlas.floorYs().get(0) : viewerPlayer.m_20186_());
        counters.put("radar.floor_index", floorIndex + 1);
        counters.put("radar.floor_count", atlas.floorYs().size());
        counters.put("radar.floor_y100", atlas.floorYs().get(floorIndex) * 100);
        labels.put("radar.orientation", "north_up");
        labels.put("radar.contacts", contacts(server, session, round, viewer));
        if (viewerPlayer != null) {
            syncTerrain(server, session, arena, atlas, floorIndex, viewerPlayer);
        }
    }

    /**
     * The view key changes only when the match, atlas, floor or cache origin changes, so movement
     * inside one cache origin sends nothing.
     */
    private void syncTerrain(MinecraftServer server, MatchSession session, ArenaRuntime arena,
            RadarAtlas atlas, int floorIndex, ServerPlayer viewer) {
        int originX = RadarViewportRules.cacheOrigin(viewer.m_20185_());
        int originZ = RadarViewportRules.cacheOrigin(viewer.m_20189_());
        int floorY = atlas.floorYs().get(floorIndex);
        String atlasKey = arena.arenaId() + ":" + arena.preparedAt();
        TerrainViewKey viewKey = new TerrainViewKey(session.id(), atlasKey, floorIndex, originX, originZ);
        // A missing entry yields null, which never equals the key, so a first view always sends.
        if (viewKey.equals(sentTerrain.get(viewer.m_20148_()))) {
            return;
        }
        RadarMap map = buildLocalTerrain(server, arena, atlasKey, floorY, originX, originZ);
        FenvanexZeroNetwork.sendRadarTerrain(viewer, new RadarTerrainPacket(
                session.id().toString(), arena.preparedAt(), map.minX(), map.minZ(), map.width(), map.height(),
                floorIndex + 1, atlas.floorYs().size(), floorY, map.cells()));
        // Recorded only after sending, so the same view is not sent twice.
        sentTerrain.put(viewer.m_20148_(), viewKey);
    }

    /**
     * Allies are read live from online players, with 'C' for the bomb carrier, 'A' otherwise, and
     * ttl 0. Enemies appear only through the viewer team's noise entries: 'E' with the stored yaw
     * and the remaining exact time, or 'Q' with yaw 0 and the remaining question time. With no
     * entries the result is an empty string.
     */
    private String contacts(MinecraftServer server, MatchSession session, RoundState round, MatchMember viewer) {
        long now = server.m_129783_().m_46467_();
        BombState bomb = BombManager.get().state(server).orElse(null);
        List<String> values = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || member.playerId().equals(viewer.playerId())
                    || !round.alive().contains(member.playerId())) {
                continue;
            }
            boolean ally = member.team() == viewer.team();
            if (ally) {
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                if (player != null && !player.m_5833_()) {
                    boolean carrier = bomb != null && member.playerId().equals(bomb.carrierId());
                    values.add(pack(carrier ? 'C' : 'A', player.m_20182_(), player.m_146908_(), 0));
                }
                continue;
            }
            // Enemy positions are the snapshot stored at the last reveal, not the player's current
            // position.
            NoiseContact contact = noise.get(new ContactKey(viewer.team(), member.playerId()));
            if (contact == null) {
                continue;
            }
            RadarNoiseRules.Visibility visibility = RadarNoiseRules.visibility(now, contact.exactUntil(), contact.questionUntil());
            if (visibility == RadarNoiseRules.Visibility.HIDDEN) {
                continue;
            }
            if (visibility == RadarNoiseRules.Visibility.EXACT) {
                values.add(pack('E', contact.position(), contact.yaw(), (int) Math.max(0, contact.exactUntil() - now)));
            } else {
                values.add(pack('Q', contact.position(), 0.0F, (int) Math.max(0, contact.questionUntil() - now)));
            }
        }
        return String.join(";", values);
    }

    /**
     * Produces "type,a,b,c,yaw,ttl", where each position component is times 10 and rounded in the
     * order f_82479_, f_82481_, f_82480_. One decimal survives: 12.34 gives 123 and -3.06 gives
     * -31. Yaw is rounded to a whole number, and ttl is clamped at 0.
     */
    private String pack(char type, Vec3 position, float yaw, int ttl) {
        return type + "," + Math.round(position.f_82479_ * 10.0) + ","
                + Math.round(position.f_82481_ * 10.0) + ","
                + Math.round(position.f_82480_ * 10.0) + ","
                + Math.round(yaw) + "," + Math.max(0, ttl);
    }

    /**
     * exactTicks is floored at 1, and exactUntil never shrinks. With a previous exactUntil of
     * 1200, now at 1000 and exact at 100, the result stays 1200. Position and yaw are always
     * replaced by the current ones.
     */
    private void reveal(ServerPlayer player, MatchTeam viewerTeam, long now, int exactTicks) {
        int exact = Math.max(1, exactTicks);
        ContactKey key = new ContactKey(viewerTeam, player.m_20148_());
        NoiseContact previous = noise.get(key);
        long exactUntil = Math.max(now + exact, previous == null ? 0 : previous.exactUntil());
        long questionUntil = RadarNoiseRules.questionUntil(exactUntil,
                FenvanexZeroConfig.BOMB_RADAR_QUESTION_TICKS.get());
        noise.put(key, new NoiseContact(player.m_20182_(), player.m_146908_(), exactUntil, questionUntil));
    }

    /**
     * Uses the iterator's remove so entries can be deleted while iterating. An entry goes once now
     * reaches questionUntil.
     */
    private void removeExpired(long now) {
        Iterator<Map.Entry<ContactKey, NoiseContact>> iterator = noise.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now >= iterator.next().getValue().questionUntil()) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the atlas at most once per arena preparation and then reuses it.
     */
    private RadarAtlas radarAtlas(MinecraftServer server, ArenaRuntime arena) {
        String key = arena.arenaId() + ":" + arena.preparedAt();
        return mapCache.computeIfAbsent(key, ignored -> buildAtlas(server, arena));
    }

    private RadarAtlas buildAtlas(MinecraftServer server, ArenaRuntime arena) {
        int minX = arena.bounds().min().m_123341_();
        int maxX = arena.bounds().max().m_123341_();
        int minY = arena.bounds().min().m_123342_();
        int maxY = arena.bounds().max().m_123342_();
        int minZ = arena.bounds().min().m_123343_();
        int maxZ = arena.bounds().max().m_123343_();
        int spanX = Math.max(1, maxX - minX + 1);
        int spanZ = Math.max(1, maxZ - minZ + 1);
        // Example: spanX 100 and spanZ 50 give width 52 and height round(52*50/100) = 26. With
        // spanX 200 and spanZ 40 the height would be 10, so it is raised to 20.
        int width = spanX >= spanZ ? MAX_GRID
                : Math.max(MIN_GRID, (int) Math.round((double) (MAX_GRID * spanX) / spanZ));
        int height = spanZ >= spanX ? MAX_GRID
                : Math.max(MIN_GRID, (int) Math.round((double) (MAX_GRID * spanZ) / spanX));
        // Uses the average spawn-marker coordinate, or the bounds midpoint when there are no
        // markers, clamped to lie strictly inside the vertical bounds.
        int fallbackY = (int) Math.round(arena.markers(MapMarkerType.PLAYER_SPAWN).stream()
                .mapToDouble(marker -> marker.position().f_82480_)
                .average().orElse((minY + maxY) * 0.5));
        fallbackY = Math.max(minY + 1, Math.min(maxY - 1, fallbackY));
        ServerLevel level = server.m_129880_(arena.dimension());
        // This single-floor atlas is cached like any other, so it stays in use until clear.
        if (level == null) {
            return new RadarAtlas(List.of(fallbackY));
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Indexed by feetY - minY; each slot counts the sampled columns where standing at that
        // height is possible.
        int[] walkableCounts = new int[Math.max(1, maxY - minY + 1)];
        for (int row = 0; row < height; row++) {
            // Samples the centre of each grid cell, capped at the last block. With spanZ 50 and
            // height 26, row 0 maps to offset 0 and row 25 to offset 49.
            int z = minZ + Math.min(spanZ - 1, (int) ((row + 0.5) * spanZ / height));
            for (int column = 0; column < width; column++) {
                int x = minX + Math.min(spanX - 1, (int) ((column + 0.5) * spanX / width));
                // Feet stay strictly inside the bounds, so the floor block below and the head
                // block above are both within the arena's vertical range.
                for (int feetY = minY + 1; feetY < maxY; feetY++) {
                    if (isWalkable(level, cursor, x, feetY, z)) {
                        walkableCounts[feetY - minY]++;
                    }
                }
            }
        }
        // A height counts as a floor only if enough sampled columns are walkable there; for
        // example, a 52x52 grid needs 2704/120 = 22.
        int minimumCells = Math.max(4, width * height / 120);
        List<Integer> floorYs = RadarFloorRules.detectFloors(
                walkableCounts, minY, minimumCells, MAX_FLOORS, fallbackY);
        return new RadarAtlas(floorYs);
    }

    /**
     * Tiles are keyed by atlas, floor height and tile origin, so overlapping views and different
     * viewers on the same floor reuse them.
     */
    private RadarMap buildLocalTerrain(MinecraftServer server, ArenaRuntime arena, String atlasKey,
            int referenceY, int originX, int originZ) {
        final int width = RadarViewportRules.CACHE_BLOCKS;
        final int height = RadarViewportRules.CACHE_BLOCKS;
        final int tilesPerAxis = width / RadarViewportRules.TILE_BLOCKS;
        String[][] tiles = new String[tilesPerAxis][tilesPerAxis];
        for (int tileRow = 0; tileRow < tilesPerAxis; tileRow++) {
            for (int tileColumn = 0; tileColumn < tilesPerAxis; tileColumn++) {
                int tileOriginX = originX + tileColumn * RadarViewportRules.TILE_BLOCKS;
                int tileOriginZ = originZ + tileRow * RadarViewportRules.TILE_BLOCKS;
                TerrainTileKey key = new TerrainTileKey(atlasKey, referenceY, tileOriginX, tileOriginZ);
                // A lookup refreshes the tile's recency in the access-ordered cache, and adding a
                // tile may evict the oldest one.
                tiles[tileRow][tileColumn] = terrainTileCache.computeIfAbsent(key,
                        ignored -> buildTerrainTile(server, arena, referenceY, tileOriginX, tileOriginZ));
            }
        }
        // Stitch the cached 16x16 tiles row by row into one 80x80 grid.
        StringBuilder cells = new StringBuilder(width * height);
        // Each tile string is row-major. With 16-block tiles, grid row 37 takes local row 5 of
        // tile row 2, which is characters 80 to 96 of each tile in that row.
        for (int row = 0; row < height; row++) {
            int tileRow = row / RadarViewportRules.TILE_BLOCKS;
            int localRow = row % RadarViewportRules.TILE_BLOCKS;
            for (int tileColumn = 0; tileColumn < tilesPerAxis; tileColumn++) {
                String tile = tiles[tileRow][tileColumn];
                int start = localRow * RadarViewportRules.TILE_BLOCKS;
                cells.append(tile, start, start + RadarViewportRules.TILE_BLOCKS);
            }
        }
        return new RadarMap(originX, originZ, width, height, cells.toString());
    }

    private String buildTerrainTile(MinecraftServer server, ArenaRuntime arena, int referenceY,
            int originX, int originZ) {
        final int width = RadarViewportRules.TILE_BLOCKS;
        final int height = RadarViewportRules.TILE_BLOCKS;
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            // Without the level, the whole tile renders as open.
            return " ".repeat(width * height);
        }
        int minX = arena.bounds().min().m_123341_();
        int maxX = arena.bounds().max().m_123341_();
        int minY = arena.bounds().min().m_123342_();
        int maxY = arena.bounds().max().m_123342_();
        int minZ = arena.bounds().min().m_123343_();
        int maxZ = arena.bounds().max().m_123343_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        StringBuilder cells = new StringBuilder(width * height);
        // Cell legend: ' ' open or outside, '#' solid, '~' water, otherwise a height shade from HEIGHTS.
        for (int row = 0; row < height; row++) {
            int z = originZ + row;
            for (int column = 0; column < width; column++) {
                int x = originX + column;
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    cells.append(' ');
                    continue;
                }
                // top becomes the block under the first walkable feet height found;
                // Integer.MIN_VALUE means none was found.
                int top = Integer.MIN_VALUE;
                boolean water = false;
                // Search for the nearest walkable spot around the floor height, preferring upward.
                for (int delta = 0; delta <= FLOOR_SAMPLE_RADIUS && top == Integer.MIN_VALUE; delta++) {
                    int upper = referenceY + delta;
                    if (upper > minY && upper < maxY && isWalkable(level, cursor, x, upper, z)) {
                        top = upper - 1;
                    }
                    int lower = referenceY - delta;
                    if (top == Integer.MIN_VALUE && delta > 0 && lower > minY && lower < maxY
                            && isWalkable(level, cursor, x, lower, z)) {
                        top = lower - 1;
                    }
                }
                // The block under the feet decides whether the cell is shown as water.
                if (top >= minY) {
                    cursor.m_122178_(x, top, z);
                    water = !level.m_8055_(cursor).m_60819_().m_76178_();
                }
                // With no walkable spot nearby, the cell is open only if both the feet and head
                // blocks at referenceY pass the same shape test isWalkable uses; otherwise it is
                // solid.
                if (top == Integer.MIN_VALUE) {
                    cursor.m_122178_(x, referenceY, z);
                    BlockState feet = level.m_8055_(cursor);
                    cursor.m_122178_(x, referenceY + 1, z);
                    BlockState head = level.m_8055_(cursor);
                    cells.append(passable(level, cursor, feet, x, referenceY, z)
                            && passable(level, cursor, head, x, referenceY + 1, z) ? ' ' : '#');
                } else if (water) {
                    cells.append('~');
                } else {
                    // The offset is measured from the floor block under referenceY. Walkable feet
                    // at referenceY + 1 give top = referenceY, offset 1 and shade index 39.
                    int relativeHeight = Math.max(-2, Math.min(2, top - (referenceY - 1)));
                    int shade = Math.max(0, Math.min(HEIGHTS.length() - 1,
                            HEIGHTS.length() / 2 + relativeHeight * 7));
                    cells.append(HEIGHTS.charAt(shade));
                }
            }
        }
        return cells.toString();
    }

    /**
     * Walkable means the feet and head blocks have passing shapes and the block below does not.
     * This leaves the cursor at feetY - 1, so callers reposition it before reading again.
     */
    private boolean isWalkable(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int feetY, int z) {
        cursor.m_122178_(x, feetY, z);
        BlockState feet = level.m_8055_(cursor);
        boolean feetPassable = feet.m_60812_(level, cursor).m_83281_();
        cursor.m_122178_(x, feetY + 1, z);
        BlockState head = level.m_8055_(cursor);
        boolean headPassable = head.m_60812_(level, cursor).m_83281_();
        cursor.m_122178_(x, feetY - 1, z);
        BlockState floor = level.m_8055_(cursor);
        return feetPassable && headPassable && !floor.m_60812_(level, cursor).m_83281_();
    }

    /**
     * Moves the cursor back to the block's own coordinates, because the state may have been read
     * before the cursor moved elsewhere.
     */
    private boolean passable(ServerLevel level, BlockPos.MutableBlockPos cursor,
            BlockState state, int x, int y, int z) {
        cursor.m_122178_(x, y, z);
        return state.m_60812_(level, cursor).m_83281_();
    }

    /**
     * Matching ignores case, and a null id or type counts as empty. For example, type "SND" is
     * accepted.
     */
    private boolean supports(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = session.mode().id() == null ? "" : session.mode().id().toLowerCase(Locale.ROOT);
        String type = session.mode().type() == null ? "" : session.mode().type().toLowerCase(Locale.ROOT);
        return id.equals("search_destroy") || type.equals("search_destroy")
                || type.equals("search_and_destroy") || type.equals("snd") || type.equals("bomb");
    }

    private record ContactKey(MatchTeam viewerTeam, UUID sourceId) {
    }

    private record NoiseContact(Vec3 position, float yaw, long exactUntil, long questionUntil) {
    }

    private record TerrainTileKey(String atlasKey, int floorY, int originX, int originZ) {
    }

    /**
     * Includes the match id, so a new match on the same prepared arena still resends terrain.
     */
    private record TerrainViewKey(UUID matchId, String atlasKey, int floorIndex, int originX, int originZ) {
    }

    private record RadarMap(int minX, int minZ, int width, int height, String cells) {
    }

    private record RadarAtlas(List<Integer> floorYs) {
        /**
         * Copying makes the list unmodifiable, and List.copyOf rejects a null list or null
         * elements.
         */
        private RadarAtlas {
            floorYs = List.copyOf(floorYs);
        }
    }
}
