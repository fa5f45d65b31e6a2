/*
 * Keeps the ally ids from the latest packet and, on each tick, turns glowing on for allies the
 * level can find that pass the entity checks and are within the configured distance. originalGlow
 * records each ally's prior glow so restore switches it off only for players that were not glowing
 * already. accept only swaps the id set, while tick applies or undoes glows and must run
 * repeatedly.
 */
package com.fenvanex.zero.client.awareness;

import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.fenvanex.zero.network.packet.AllyOutlinePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientAllyOutlineState {
    /**
     * Replaced whole by accept and never mutated, so tick iterates a stable immutable copy.
     */
    private static Set<UUID> desired = Set.of();
    // Glow state each outlined ally had before the outline was applied.
    private static final Map<UUID, Boolean> originalGlow = new HashMap<>();

    private ClientAllyOutlineState() {
    }

    public static synchronized void accept(AllyOutlinePacket packet) {
        // A null or disabled packet empties the set, so the next tick restores every applied glow.
        desired = packet == null || !packet.enabled() ? Set.of() : Set.copyOf(packet.allyIds());
    }

    public static synchronized void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !FenvanexZeroClientConfig.ALLY_OUTLINE_ENABLED.get()
                || !ClientHudState.snapshot().visible()) {
            // With no level or player, outlines off in config, or the HUD hidden, applied glows
            // are undone, not left on.
            clearApplied(minecraft);
            return;
        }

        double maxDistance = FenvanexZeroClientConfig.ALLY_OUTLINE_MAX_DISTANCE.get();
        // Squared to compare with the squared distance directly, e.g. a limit of 32 gives 1024.
        double maxDistanceSquared = maxDistance * maxDistance;
        Set<UUID> active = new HashSet<>();
        for (UUID allyId : desired) {
            // The local player is skipped even if listed.
            if (allyId.equals(minecraft.f_91074_.m_20148_())) {
                continue;
            }
            Player ally = minecraft.f_91073_.m_46003_(allyId);
            if (ally == null || ally.m_213877_() || !ally.m_6084_()
                    || minecraft.f_91074_.m_20280_(ally) > maxDistanceSquared) {
                continue;
            }
            active.add(allyId);
            // Records the prior state only on first application, so later ticks never store the
            // outline's own glow.
            originalGlow.computeIfAbsent(allyId, ignored -> ally.m_142038_());
            ally.m_146915_(true);
        }

        // Iterates a copy because restore removes entries, restoring any ally not active this
        // tick.
        for (UUID appliedId : new HashSet<>(originalGlow.keySet())) {
            if (!active.contains(appliedId)) {
                restore(minecraft, appliedId);
            }
        }
    }

    public static synchronized void clear() {
        clearApplied(Minecraft.m_91087_());
        desired = Set.of();
    }

    private static void clearApplied(Minecraft minecraft) {
        for (UUID playerId : new HashSet<>(originalGlow.keySet())) {
            restore(minecraft, playerId);
        }
    }

    // Only removes the glow if the player was not glowing before the outline.
    private static void restore(Minecraft minecraft, UUID playerId) {
        Boolean original = originalGlow.remove(playerId);
        // The entry is removed first, so the id is forgotten even when no level exists.
        if (minecraft.f_91073_ == null || original == null || original) {
            return;
        }
        Player ally = minecraft.f_91073_.m_46003_(playerId);
        if (ally != null) {
            ally.m_146915_(false);
        }
    }
}
