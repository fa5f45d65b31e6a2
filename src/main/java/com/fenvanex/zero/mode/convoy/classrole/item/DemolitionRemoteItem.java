/*
 * Handles the demolition remote on the server: a sneaking click detonates the player's charges, a
 * plain click on a block places a charge, and a plain click in the air only shows the controls.
 * Both click paths go through the shared ConvoyAbilityManager instance and turn its
 * MatchActionResult into an interaction result, printing any failure message in red on the
 * player's action bar. Client-side calls return early, so the manager is only called on the
 * server.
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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class DemolitionRemoteItem extends Item {
    public DemolitionRemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The client and any user that is not a ServerPlayer return here without calling the
        // manager; the result given back depends only on whether the level is client-side.
        if (context.m_43725_().m_5776_() || !(context.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }
        // Sneaking detonates; otherwise the charge goes on the block next to the clicked face.
        MatchActionResult result = player.m_6144_()
                ? ConvoyAbilityManager.get().detonateCharges(player)
                : ConvoyAbilityManager.get().placeCharge(player, context.m_8083_().m_121945_(context.m_43719_()), context.m_43719_());
        if (!result.success()) {
            player.m_5661_(Component.m_237113_("§c" + result.message()), true);
        }
        // Only a failed action shows a message; success returns CONSUME and failure returns FAIL.
        return result.success() ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        // Without sneaking, a click in the air only shows the control hint on the action bar and
        // passes, so no charge is placed here, because placing needs a block target.
        if (!player.m_6144_()) {
            player.m_5661_(Component.m_237113_("§7ПКМ по блоку: установить §8• §7Shift+ПКМ: подорвать §8• §7B: сменить тип"), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // A sneaking click in the air detonates just as a sneaking click on a block does, so
        // detonation works with or without a target block.
        MatchActionResult result = ConvoyAbilityManager.get().detonateCharges(serverPlayer);
        if (!result.success()) {
            player.m_5661_(Component.m_237113_("§c" + result.message()), true);
        }
        return result.success()
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    @SuppressWarnings("null")
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Both tooltip lines are translatable keys with fixed colours, gray hint then gold
        // detonate line, and neither depends on the stack, level or flag.
        tooltip.add(Component.m_237115_("item.lozariszero.demolition_remote.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.lozariszero.demolition_remote.detonate").m_130940_(ChatFormatting.GOLD));
    }
}
