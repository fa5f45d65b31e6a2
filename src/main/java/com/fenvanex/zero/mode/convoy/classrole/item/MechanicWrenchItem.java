/*
 * Routes the engineer wrench's clicks to the server-side ConvoyAbilityManager: a click on a block
 * hands the clicked position, face and sneaking state to handleEngineerWrench, and a click in the
 * air calls activateMechanic. Each path turns the MatchActionResult into an interaction result and
 * shows the message on the action bar. Clients return early, so the manager is only called on the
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

public final class MechanicWrenchItem extends Item {
    public MechanicWrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("null")
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Unlike the remote, the wrench passes the clicked block itself rather than its neighbour,
        // and leaves the sneak decision to the manager.
        MatchActionResult result = ConvoyAbilityManager.get().handleEngineerWrench(
                serverPlayer,
                context.m_8083_(),
                context.m_43719_(),
                serverPlayer.m_6144_());
        // Both outcomes echo the manager's message, red on failure and green on success.
        if (!result.success()) {
            player.m_5661_(Component.m_237113_("§c" + result.message()), true);
        } else {
            player.m_5661_(Component.m_237113_("§a" + result.message()), true);
        }
        // A block click returns SUCCESS here, where the remote's block click returns CONSUME.
        return result.success() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    @SuppressWarnings("null")
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        // A click in the air ignores sneaking, and only a failure message is shown, so success
        // stays silent.
        MatchActionResult result = ConvoyAbilityManager.get().activateMechanic(serverPlayer);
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
        // Two fixed translatable lines, a gray hint followed by the gold roles line.
        tooltip.add(Component.m_237115_("item.lozariszero.mechanic_wrench.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.lozariszero.mechanic_wrench.roles").m_130940_(ChatFormatting.GOLD));
    }
}
