package com.fenvanex.zero.bomb;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Defuse kit. It has no click of its own: BombManager.hasDefuseKit finds it anywhere in the
 * defender's inventory and shortens the defuse.
 */
public final class DefuseKitItem extends Item {
    public DefuseKitItem(Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("null")
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.lozariszero.defuse_kit.hint").m_130940_(ChatFormatting.GRAY));
    }
}
