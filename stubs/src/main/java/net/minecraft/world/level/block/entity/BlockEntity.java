// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Extra data kept for one block; its type is named after the block it belongs to. */
public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    protected Level f_58857_;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.m_7949_();
        this.state = state;
    }

    /**
     * Makes the block entity that "id" names and loads the rest of the tag into it; null when the
     * id names no block that keeps a block entity, or another block than the state's.
     */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Block block = id == null || !ForgeRegistries.BLOCKS.containsKey(id) ? null : ForgeRegistries.BLOCKS.getValue(id);
        if (!(block instanceof EntityBlock entityBlock) || !state.m_60713_(block)) return null;
        BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
        blockEntity.m_142466_(tag);
        return blockEntity;
    }

    public BlockPos m_58899_() {
        return pos;
    }

    public void m_142339_(Level level) {
        f_58857_ = level;
    }

    protected void m_142466_(CompoundTag tag) {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    /** The data with "id" and the position "x", "y", "z". */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        tag.m_128359_("id", String.valueOf(id));
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /** The levels here keep block entities in memory and save nothing per chunk, so there is nothing to mark. */
    public void m_6596_() {
    }
}
