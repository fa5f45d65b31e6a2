/*
 * Keeps a match participant's selected hotbar slot on a slot that holds an item, checking once per
 * server player tick at the end phase. The last occupied slot the player chose is kept in their
 * persistent data. When the current slot is empty, MatchHotbarSelectionRules picks either that
 * remembered slot or the nearest occupied one, and the client is told about the new slot. Players
 * who are not participants, and participants with an empty hotbar, have the remembered slot
 * cleared.
 */
package com.fenvanex.zero.match;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MatchHotbarEvents {
    /**
     * The persistent data key that holds the last occupied slot the player selected.
     */
    private static final String LAST_VALID_SLOT = "FenvanexZeroLastOccupiedHotbarSlot";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end phase and only on the server, after other handlers at lowest
        // priority have run.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        boolean controlled = member != null && member.role() == MatchRole.PARTICIPANT;
        if (!controlled) {
            // Clearing the key when the player is not controlled keeps an old match's slot from
            // being reused later.
            player.getPersistentData().m_128473_(LAST_VALID_SLOT);
            return;
        }

        boolean[] occupied = occupiedSlots(player);
        if (!MatchHotbarSelectionRules.hasOccupiedSlot(occupied)) {
            player.getPersistentData().m_128473_(LAST_VALID_SLOT);
            return;
        }

        // Clamps the raw selection into 0..8 before the occupancy check.
        int current = MatchHotbarSelectionRules.clampSlot(player.m_150109_().f_35977_);
        if (MatchHotbarSelectionRules.isOccupied(occupied, current)) {
            player.getPersistentData().m_128405_(LAST_VALID_SLOT, current);
            return;
        }

        // A value of -1 marks no remembered slot. retainOrFallback then ignores memory and
        // searches outward from the current slot, left before right. For example, from empty slot
        // 4 with items only in 2 and 6, it picks 2.
        int previous = player.getPersistentData().m_128441_(LAST_VALID_SLOT)
                ? player.getPersistentData().m_128451_(LAST_VALID_SLOT)
                : -1;
        int replacement = MatchHotbarSelectionRules.retainOrFallback(current, previous, occupied);
        if (replacement == current) return;

        player.m_150109_().f_35977_ = replacement;
        player.getPersistentData().m_128405_(LAST_VALID_SLOT, replacement);
        // The selection was changed on the server, so the client is sent the new slot to keep its
        // display in step.
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(replacement));
    }

    /**
     * Marks each of the first nine inventory slots true when its stack is not empty.
     */
    private static boolean[] occupiedSlots(ServerPlayer player) {
        boolean[] occupied = new boolean[MatchHotbarSelectionRules.HOTBAR_SIZE];
        for (int slot = 0; slot < occupied.length; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            occupied[slot] = !stack.m_41619_();
        }
        return occupied;
    }

    private MatchHotbarEvents() {}
}
