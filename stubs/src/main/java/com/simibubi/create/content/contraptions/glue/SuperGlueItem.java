// Stand-in for Create's com.simibubi.create.content.contraptions.glue.SuperGlueItem (create:super_glue): a first
// click on a block marks one corner ("FirstCorner" in the stack), a second click glues the box up to that block.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

/**
 * Create picks the two glue corners through its client-side selection and a packet to the server;
 * this stub keeps the first corner in the stack's NBT instead, and it spends no glue.
 */
public class SuperGlueItem extends Item {
    public SuperGlueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        CompoundTag tag = context.m_43722_().m_41784_();
        BlockPos clicked = context.m_8083_();
        Player player = context.m_43723_();
        if (!tag.m_128441_("FirstCorner")) {
            tag.m_128365_("FirstCorner", NbtUtils.m_129224_(clicked));
            player.m_5661_(Component.m_237113_("Super glue: first corner " + clicked.m_123344_()), true);
            return InteractionResult.SUCCESS;
        }
        BlockPos first = NbtUtils.m_129239_(tag.m_128469_("FirstCorner"));
        tag.m_128473_("FirstCorner");
        AABB box = new AABB(Math.min(first.m_123341_(), clicked.m_123341_()), Math.min(first.m_123342_(), clicked.m_123342_()),
                Math.min(first.m_123343_(), clicked.m_123343_()), Math.max(first.m_123341_(), clicked.m_123341_()) + 1,
                Math.max(first.m_123342_(), clicked.m_123342_()) + 1, Math.max(first.m_123343_(), clicked.m_123343_()) + 1);
        context.m_43725_().m_7967_(new SuperGlueEntity(context.m_43725_(), box));
        player.m_5661_(Component.m_237113_("Super glue: glued " + first.m_123344_() + " to " + clicked.m_123344_()), true);
        return InteractionResult.SUCCESS;
    }
}
