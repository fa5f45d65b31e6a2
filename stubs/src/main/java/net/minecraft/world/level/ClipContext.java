// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// No block here holds a fluid, so the fluid mode changes nothing; the entity is not needed.
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public Vec3 m_45693_() {
        return to;
    }

    // COLLIDER rays pass through blocks without collision (e.g. plants); the other modes stop at
    // any block that is not air.
    public boolean stopsAt(BlockState state, Level level, BlockPos pos) {
        if (block == Block.COLLIDER) return !state.m_60812_(level, pos).m_83281_();
        return !state.m_60795_();
    }

    public enum Block { OUTLINE, COLLIDER, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
