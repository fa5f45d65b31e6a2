// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only the members that the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13034_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("rails"));
}
