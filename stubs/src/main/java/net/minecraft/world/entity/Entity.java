// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x, y, z;
    private double xo, yo, zo;
    private float yRot, xRot;
    private float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean removed;
    private boolean glowing;
    private boolean invisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private CompoundTag persistentData;
    public int f_19797_;
    public float f_19789_;
    public boolean f_19864_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }

    public int getId() { return id; }

    public UUID m_20148_() { return uuid; }

    public Level m_9236_() { return level; }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    // One game tick: remembers the previous position and rotation for interpolation.
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        f_19797_++;
    }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public float m_20205_() { return type.width(); }

    public float m_20206_() { return type.height(); }

    public float getEyeHeight() { return type.eyeHeight(); }

    public Vec3 m_146892_() { return new Vec3(x, y + getEyeHeight(), z); }

    public Vec3 m_20299_(float partialTick) {
        return m_20318_(partialTick).m_82520_(0.0D, getEyeHeight(), 0.0D);
    }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Standing on the top face of a non-air block counts as being on the ground.
        BlockPos below = BlockPos.m_274561_(x, y - 0.001D, z);
        // Unlike Minecraft, which sets onGround only when the entity moves, any position set
        // derives it here: y = 64.0005 over a non-air block at y 63 counts, while y = 64.2 does
        // not.
        onGround = level != null && y - Math.floor(y) < 0.001D && !level.m_8055_(below).m_60795_();
    }

    // Teleport: position changes at once, with no interpolation from the old place.
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_6021_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        yRotO = this.yRot;
        xRotO = this.xRot;
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    /**
     * Minecraft's setter stores the pitch unclamped; this stub clamps it to [-90, 90], so 120
     * becomes 90.
     */
    public void m_146926_(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    public float m_5675_(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }

    public Vec3 m_20154_() { return m_20252_(1.0F); }

    public Vec3 m_20252_(float partialTick) {
        float pitch = (xRotO + (xRot - xRotO) * partialTick) * ((float) Math.PI / 180.0F);
        float yaw = -(yRotO + (yRot - yRotO) * partialTick) * ((float) Math.PI / 180.0F);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Direction m_6350_() { return Direction.m_122364_(yRot); }

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void m_5997_(double x, double y, double z) {
        deltaMovement = deltaMovement.m_82520_(x, y, z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Ray from the eyes along the view direction, stopping at the first block.
    public HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = m_20299_(partialTick);
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean m_20096_() { return onGround; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    /**
     * Crouching is read from the sneak key here; Minecraft checks the crouching pose.
     */
    public boolean m_6047_() { return shiftKeyDown; }

    // Nothing rides anything in the stand-in.
    public boolean m_20159_() { return false; }

    // The stand-in world has no fluids: nothing is ever in water or lava.
    public boolean m_20069_() { return false; }

    public boolean m_20077_() { return false; }

    // Nothing burns in the stand-in, so there is no fire to put out.
    public void m_20095_() { }

    public boolean m_142038_() { return glowing; }

    public void m_146915_(boolean glowing) { this.glowing = glowing; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /**
     * The viewer is ignored; in Minecraft, spectators and teammates allowed to see invisible
     * friends still see the entity.
     */
    public boolean m_20177_(Player viewer) { return invisible; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isNoGravity() { return noGravity; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    // Invulnerable entities take only damage that kills anything (e.g. /kill).
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also lets a creative-mode player's damage through; this stub does not.
        return removed || invulnerable && !source.bypassesInvulnerability();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // Loads saved entity data; each kind reads the keys it knows.
    public void m_20258_(CompoundTag tag) {
        // Unlike Minecraft, the shared keys such as position, motion, rotation and UUID are not
        // loaded.
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) { }

    public boolean m_6084_() { return !removed; }

    public boolean m_213877_() { return removed; }

    public void m_146870_() {
        if (removed) return;
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public void m_6074_() { m_146870_(); }

    public boolean m_5833_() { return false; }

    // A player's right-click on it with the item in that hand; by default nothing happens.
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean m_20310_(int level) { return false; }

    public String m_6302_() { return uuid.toString(); }
}
