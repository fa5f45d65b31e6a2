/*
 * Makes the players named by the server's reveal packet glow on this client, and undoes the glow
 * when they drop out. accept only records the desired target set; tick must be called regularly to
 * apply it to found, live players other than the local one, recording each target's prior glow
 * flag the first time it is touched. Targets no longer active are restored from that record, and
 * clear restores everything and empties the desired set.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.network.packet.ConvoyRevealPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientConvoyRevealState {

    private static Set<UUID> desired = Set.of();
    /**
     * Keys are exactly the players this class has forced to glow; each value is that player's glow
     * flag from beforehand.
     */
    private static final Map<UUID, Boolean> originalGlow = new HashMap<>();

    private ClientConvoyRevealState() {}

    public static synchronized void accept(ConvoyRevealPacket packet) {
        // A disabled or null packet empties the set, which the next tick() turns into restoring
        // every applied glow.
        desired = packet != null && packet.enabled() ? Set.copyOf(packet.targetIds()) : Set.of();
    }

    public static synchronized void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level, a local player or a visible HUD, any applied glow is undone instead of
        // applied.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !ClientHudState.snapshot().visible()) {
            clearApplied(minecraft);
            return;
        }
        Set<UUID> active = new HashSet<>();
        for (UUID targetId : desired) {
            if (targetId.equals(minecraft.f_91074_.m_20148_())) {
                continue;
            }
            Player target = minecraft.f_91073_.m_46003_(targetId);
            // A target that is not found or fails either check is not active this tick, so the
            // loop below restores it.
            if (target == null || target.m_213877_() || !target.m_6084_()) {
                continue;
            }
            active.add(targetId);
            // Remember the glow state from before the first reveal so it can be restored
            originalGlow.computeIfAbsent(targetId, ignored -> target.m_142038_());
            target.m_146915_(true);
        }
        // Iterates over a copy because restore removes keys from originalGlow.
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
        for (UUID targetId : new HashSet<>(originalGlow.keySet())) {
            restore(minecraft, targetId);
        }
    }

    private static void restore(Minecraft minecraft, UUID targetId) {
        Boolean wasGlowing = originalGlow.remove(targetId);
        // The entry is removed before this check, so the record is dropped even when the level or
        // player is gone. Only a player who was not glowing beforehand gets switched off; one
        // already glowing keeps its flag.
        if (minecraft.f_91073_ == null || wasGlowing == null || wasGlowing) {
            return;
        }
        Player target = minecraft.f_91073_.m_46003_(targetId);
        if (target != null) {
            target.m_146915_(false);
        }
    }
}
