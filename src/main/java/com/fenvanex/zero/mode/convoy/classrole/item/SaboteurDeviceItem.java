/*
 * Routes a saboteur device click on the server to ConvoyAbilityManager.useSaboteurDevice, with the
 * player's m_6144_ state as the second argument. Unlike the medic device, it shows text only when
 * the manager reports failure, in red. A call on a level where m_5776_() holds, or from a player
 * that is not a ServerPlayer, returns before the manager is asked.
 */
package com.fenvanex.zero.mode.convoy.classrole.item;

import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Saboteur device. ConvoyAbilityManager.useSaboteurDevice applies the rules; use steals the aimed
 * enemy's identity and sneaking use hacks a charge or the convoy.
 */
public final class SaboteurDeviceItem extends Item {
    public SaboteurDeviceItem(Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("null")
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The rejected path returns m_19092_ with the m_5776_() value as its flag.
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        MatchActionResult result = ConvoyAbilityManager.get().useSaboteurDevice(serverPlayer, serverPlayer.m_6144_());
        // There is no else branch, so this item sends the player no message when the use succeeds.
        if (!result.success()) {
            player.m_5661_(Component.m_237113_("§c" + result.message()), true);
        }
        // The holder is picked by success alone. A failed use still returns the same stack,
        // through m_19100_.
        return result.success()
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    @SuppressWarnings("null")
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Two fixed keys are appended in order: the gray hint, then the gold hack line.
        tooltip.add(Component.m_237115_("item.lozariszero.saboteur_device.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.lozariszero.saboteur_device.hack").m_130940_(ChatFormatting.GOLD));
    }
}
