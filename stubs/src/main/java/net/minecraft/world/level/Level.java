// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members that the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

// Blocks live in a sparse map over flat default terrain: stone up to GROUND_Y - 1, grass at
// GROUND_Y, air above; outside the build height everything is air. Entities are kept by UUID.
public abstract class Level {
    public static final ResourceKey<Level> f_46428_ =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int GROUND_Y = 63;

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /**
     * The build range is fixed at -64 to 320 for every dimension here; Minecraft takes it from the
     * level's dimension type.
     */
    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MAX_Y;
    }

    // Index of a 16-block section from its section y, counted from the bottom of the world.
    public int m_151566_(int sectionY) {
        return sectionY - (MIN_Y >> 4);
    }

    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Each call builds a new LevelChunk over this level; Minecraft returns the chunk it holds.
     */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Positions outside the build height give plain air here; Minecraft gives void air.
        return state != null ? state : defaultState(pos.m_123342_());
    }

    private static BlockState defaultState(int y) {
        if (y < MIN_Y || y >= MAX_Y || y > GROUND_Y) return Blocks.f_50016_.m_49966_();
        return y == GROUND_Y ? Blocks.f_50440_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    // Returns false when the position already holds the state. A changed block drops its block
    // entity; a block that keeps one (a dispenser) gets a new, empty one.
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored in this stub: there are no neighbour updates, no place or remove
        // callbacks, no light and no client updates, whatever bits are set.
        if (!m_46805_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        BlockPos key = pos.m_7949_();
        if (state.equals(defaultState(key.m_123342_()))) blocks.remove(key);
        else blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            if (state.m_60734_() instanceof EntityBlock block) m_151523_(block.m_142194_(key, state));
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // This always sets air and ignores isMoving; Minecraft puts the fluid's block there, so a
        // waterlogged block leaves water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void m_151523_(BlockEntity blockEntity) {
        // The block entity is stored without checking that the block at its position keeps one;
        // Minecraft rejects a mismatch.
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_().m_7949_(), blockEntity);
    }

    public void m_46747_(BlockPos pos) {
        // This only forgets the block entity; Minecraft also marks it removed.
        blockEntities.remove(pos);
    }

    // Clients are told about block changes, neighbours and lighting elsewhere; nothing to do here.
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void m_6289_(BlockPos pos, Block block) {
    }

    public void m_46672_(BlockPos pos, Block block) {
    }

    // Sounds are not played by the stand-in host.
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    // Posts EntityJoinLevelEvent; a cancelled join leaves the entity out.
    public boolean m_7967_(Entity entity) {
        if (entities.containsKey(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    // Called by a discarded entity, and for a player that logs out or respawns.
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_());
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    // True when no block with collision reaches into the box (every such block is a full cube).
    public boolean m_45756_(Entity entity, AABB box) {
        // The entity is not used. Only blocks are checked here; Minecraft also checks colliding
        // entities and the world border.
        int minX = (int) Math.floor(box.f_82288_);
        int minY = (int) Math.floor(box.f_82289_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxX = (int) Math.ceil(box.f_82291_) - 1;
        int maxY = (int) Math.ceil(box.f_82292_) - 1;
        int maxZ = (int) Math.ceil(box.f_82293_) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) return false;
                }
            }
        }
        return true;
    }

    public abstract List<? extends Player> m_6907_();

    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    // Walks the segment block by block (Amanatides-Woo) and stops at the first block the context
    // stops at. A segment that starts inside such a block hits it at its start, marked inside.
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        // A segment that starts in a stopping block is a hit here even at zero length; Minecraft
        // misses any zero-length segment.
        if (stops(context, x, y, z)) {
            return new BlockHitResult(from, nearest(-dx, -dy, -dz), new BlockPos(x, y, z), true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
        double nextX = firstCrossing(from.f_82479_, x, stepX, deltaX);
        double nextY = firstCrossing(from.f_82480_, y, stepY, deltaY);
        double nextZ = firstCrossing(from.f_82481_, z, stepZ, deltaZ);
        while (true) {
            double t;
            Direction face;
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                x += stepX;
                nextX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                t = nextY;
                y += stepY;
                nextY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) break;
            // A stopping block counts as a full cube: the hit is where the ray enters its cell,
            // not on the block's own shape as in Minecraft.
            if (stops(context, x, y, z)) {
                Vec3 hit = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(hit, face, new BlockPos(x, y, z), false);
            }
        }
        return BlockHitResult.m_82426_(to, nearest(-dx, -dy, -dz), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private boolean stops(ClipContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return context.stopsAt(m_8055_(pos), this, pos);
    }

    // Fraction of the segment at which the ray first leaves the starting block along one axis.
    private static double firstCrossing(double start, int block, int step, double delta) {
        if (step > 0) return (block + 1 - start) * delta;
        if (step < 0) return (start - block) * delta;
        return Double.POSITIVE_INFINITY;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
