/*
 * Adds three translated tooltip lines to the map wand.
 */
package com.fenvanex.zero.map.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MapWandItem extends Item {
    public MapWandItem(Properties properties) { super(properties); }

    /**
     * The left and right keys are gray and the anchor key is dark gray. They are added before the
     * superclass's lines, so they come first in the tooltip.
     */
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237115_("item.lozariszero.map_wand.tooltip.left").m_130940_(ChatFormatting.GRAY)); tooltip.add(Component.m_237115_("item.lozariszero.map_wand.tooltip.right").m_130940_(ChatFormatting.GRAY)); tooltip.add(Component.m_237115_("item.lozariszero.map_wand.tooltip.anchor").m_130940_(ChatFormatting.DARK_GRAY)); super.m_7373_(stack, level, tooltip, flag); }
}
