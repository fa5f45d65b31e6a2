/*
 * Holds a match participant's hunger at fixed values and gives back their own hunger when they
 * stop being controlled. The first controlled tick, or an explicit captureForMatch, saves the
 * player's food level, saturation and exhaustion into a compound in persistent data, marked
 * Active. Every controlled tick then sets the three values to the MatchHungerRules constants, and
 * starting to use an item that passes the food check is cancelled. Once the player is no longer
 * controlled, an end-phase tick writes the saved values back and deletes the compound. The
 * compound is carried over on player clone, so the original values survive a respawn.
 */
package com.fenvanex.zero.match;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MatchHungerEvents {
    private static final String ROOT = "FenvanexZeroMatchFood";
    private static final String ACTIVE = "Active";
    private static final String FOOD = "Food";
    private static final String SATURATION = "Saturation";
    private static final String EXHAUSTION = "Exhaustion";

    /**
     * Lets match code apply the capture and lock immediately instead of waiting for the next tick.
     */
    public static void captureForMatch(ServerPlayer player) {
        if (player == null) return;
        captureOnce(player);
        enforce(player);
    }

    /**
     * Restores the saved hunger immediately. It does nothing when no Active capture exists.
     */
    public static void releaseFromMatch(ServerPlayer player) {
        if (player != null) restoreIfNeeded(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // A controlled player is locked in both tick phases. Restoring waits for the end phase.
        if (!(event.player instanceof ServerPlayer player)) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        boolean controlled = MatchHungerRules.applies(session != null,
                member == null ? null : member.role());
        if (controlled) {
            captureOnce(player);
            enforce(player);
            return;
        }
        if (event.phase == TickEvent.Phase.END) restoreIfNeeded(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseFood(LivingEntityUseItemEvent.Start event) {
        // Only items that pass the food check are considered, and only controlled participants
        // have the use cancelled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getItem().m_41614_()) return;
        if (isControlledParticipant(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        // Type id 10 is a compound tag. Copying it to the new entity keeps the saved values
        // available for restore after a respawn.
        if (!original.m_128425_(ROOT, 10)) return;
        event.getEntity().getPersistentData().m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
    }

    private static boolean isControlledParticipant(ServerPlayer player) {
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        if (session == null) return false;
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        return MatchHungerRules.applies(true, member == null ? null : member.role());
    }

    private static void captureOnce(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag saved = root.m_128469_(ROOT);
        // The Active flag makes capture happen only once. Without it, later ticks would overwrite
        // the player's real values with the locked ones.
        if (saved.m_128471_(ACTIVE)) return;
        FoodData food = player.m_36324_();
        saved.m_128379_(ACTIVE, true);
        saved.m_128405_(FOOD, food.m_38702_());
        saved.m_128350_(SATURATION, food.m_38722_());
        saved.m_128350_(EXHAUSTION, food.m_150380_());
        // The compound is stored back on the root, so it is kept even when it did not exist under
        // the key before.
        root.m_128365_(ROOT, saved);
    }

    private static void enforce(ServerPlayer player) {
        FoodData food = player.m_36324_();
        // Each value is compared first, so only values that have changed since the last lock are
        // written.
        if (food.m_38702_() != MatchHungerRules.CONTROLLED_FOOD_LEVEL) {
            food.m_38705_(MatchHungerRules.CONTROLLED_FOOD_LEVEL);
        }
        if (food.m_38722_() != MatchHungerRules.CONTROLLED_SATURATION) {
            food.m_38717_(MatchHungerRules.CONTROLLED_SATURATION);
        }
        if (food.m_150380_() != MatchHungerRules.CONTROLLED_EXHAUSTION) {
            food.m_150378_(MatchHungerRules.CONTROLLED_EXHAUSTION);
        }
    }

    private static void restoreIfNeeded(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(ROOT, 10)) return;
        CompoundTag saved = root.m_128469_(ROOT);
        // A compound without the Active flag holds nothing to restore, so it is deleted without
        // changing food data.
        if (!saved.m_128471_(ACTIVE)) {
            root.m_128473_(ROOT);
            return;
        }
        FoodData food = player.m_36324_();
        // Missing keys fall back to food 20, saturation 5 and exhaustion 0.
        food.m_38705_(saved.m_128441_(FOOD) ? saved.m_128451_(FOOD) : 20);
        food.m_38717_(saved.m_128441_(SATURATION) ? saved.m_128457_(SATURATION) : 5F);
        food.m_150378_(saved.m_128441_(EXHAUSTION) ? saved.m_128457_(EXHAUSTION) : 0F);
        root.m_128473_(ROOT);
    }

    private MatchHungerEvents() {}
}
