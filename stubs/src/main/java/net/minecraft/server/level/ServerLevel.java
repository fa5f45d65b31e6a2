// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only the members that the mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    // Particles reach players within this distance, or within FORCED_PARTICLE_RANGE when forced.
    private static final double PARTICLE_RANGE = 32.0D;
    private static final double FORCED_PARTICLE_RANGE = 512.0D;
    // The flat stand-in world is generated the same way every time, so its seed is fixed.
    private static final long SEED = 0L;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public long m_7328_() {
        return SEED;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public BlockPos m_220360_() {
        // Always this fixed point; Minecraft returns the spawn kept in the level data, which can
        // be moved.
        return new BlockPos(0, GROUND_Y + 1, 0);
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }

    public void m_8606_(int clearWeatherTime, int rainTime, boolean raining, boolean thundering) {
        // Only stored: tick never counts these down or starts or stops rain, as Minecraft's
        // weather tick does.
        this.clearWeatherTime = clearWeatherTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    // Returns whether the chunk's forced state changed.
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long packed = ChunkPos.m_45589_(chunkX, chunkZ);
        // Kept only in memory; Minecraft also records forced chunks in saved data and adds a chunk
        // ticket to keep them loaded.
        return forced ? forcedChunks.add(packed) : forcedChunks.remove(packed);
    }

    public Set<Long> m_8902_() {
        return forcedChunks;
    }

    public LevelTicks<Block> m_183326_() {
        return blockTicks;
    }

    public void m_186460_(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos, block, gameTime + delay);
    }

    // One server tick of this level: time moves on, due block ticks are dropped and every entity
    // still in the level ticks once.
    public void tick() {
        gameTime++;
        // Day time moves on even where Minecraft's doDaylightCycle game rule would hold it still.
        dayTime++;
        blockTicks.tick(gameTime);
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.m_213877_()) entity.tick();
        }
    }

    public Entity m_8791_(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    // Particles are not drawn; returns how many players would have been sent them.
    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count,
                       double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            if (m_8624_(player, particle, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        }
        return sent;
    }

    public boolean m_8624_(ServerPlayer player, ParticleOptions particle, boolean force, double x, double y, double z,
                           int count, double xDist, double yDist, double zDist, double speed) {
        if (player.m_284548_() != this) return false;
        double range = force ? FORCED_PARTICLE_RANGE : PARTICLE_RANGE;
        double dx = player.m_20185_() - x;
        double dy = player.m_20186_() - y;
        double dz = player.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
