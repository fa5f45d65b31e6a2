/*
 * Tracks which players the server has marked hidden or ghost for scout stealth, and enforces
 * hiding by setting their invisible flag on this client. accept swaps in both id sets: it first
 * restores players who left the hidden set, then applies flags to the new hidden set. tick
 * reapplies the flags to players who have since loaded, and clears everything once the level or
 * local player is gone. previousInvisible ties these steps together by remembering each player's
 * flag from before it was first forced, so it can be put back.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.network.packet.ConvoyScoutStealthPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public final class ClientConvoyScoutStealthState {

    private static Set<UUID> hiddenIds = Set.of();
    private static Set<UUID> ghostIds = Set.of();

    /**
     * Keys are the players whose invisible flag this class has set; each value is the flag that
     * player had beforehand.
     */
    private static final Map<UUID, Boolean> previousInvisible = new HashMap<>();

    private ClientConvoyScoutStealthState() {}

    public static synchronized void accept(ConvoyScoutStealthPacket packet) {
        // A null packet means nobody is hidden or ghosted.
        Set<UUID> nextHidden = packet == null
                ? Set.of()
                : Set.copyOf(new HashSet<>(packet.hiddenPlayerIds()));
        Set<UUID> nextGhost = packet == null
                ? Set.of()
                : Set.copyOf(new HashSet<>(packet.ghostPlayerIds()));

        // Players still present in the incoming hidden set keep their recorded original flag; all
        // others are restored and their records dropped.
        restoreRemoved(nextHidden);

        hiddenIds = nextHidden;
        // Hidden takes precedence over ghost
        ghostIds = nextGhost.stream()
                .filter(id -> !nextHidden.contains(id))
                .collect(Collectors.toUnmodifiableSet());
        // Applied right away to players already loaded; players who load later are picked up by
        // tick().
        applyHiddenFlags();
    }

    public static synchronized boolean isHidden(UUID playerId) {
        return playerId != null && hiddenIds.contains(playerId);
    }

    public static synchronized boolean isGhost(UUID playerId) {
        return playerId != null && ghostIds.contains(playerId);
    }

    public static synchronized void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            // Leaving the world drops all state, restoring whatever flags can still be reached.
            clear();
            return;
        }

        applyHiddenFlags();
    }

    public static synchronized void clear() {
        restoreRemoved(Set.of());

        hiddenIds = Set.of();
        ghostIds = Set.of();

        previousInvisible.clear();
    }

    private static void applyHiddenFlags() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;

        if (level == null) {
            return;
        }

        for (UUID playerId : hiddenIds) {
            Player player = level.m_46003_(playerId);

            if (player == null) {
                continue;
            }

            // The local player is never forced invisible.
            if (player == minecraft.f_91074_) {
                continue;
            }

            // putIfAbsent keeps the flag from before the first forcing, so repeated ticks never
            // record the forced true as the original.
            previousInvisible.putIfAbsent(playerId, player.m_20145_());
            player.m_6842_(true);
        }
    }

    private static void restoreRemoved(Set<UUID> nextHidden) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;

        // Iterates over a copy because entries are removed inside the loop.
        for (UUID playerId : Set.copyOf(previousInvisible.keySet())) {
            if (nextHidden.contains(playerId)) {
                continue;
            }

            // When the level or the player is unavailable, the record is still dropped, so that
            // player's flag is not restored later.
            if (level != null) {
                Player player = level.m_46003_(playerId);

                if (player != null) {
                    // Stay invisible if the player was invisible before or has the invisibility effect
                    boolean restoreInvisible = previousInvisible
                            .getOrDefault(playerId, false)
                            || player.m_21023_(MobEffects.f_19609_);

                    player.m_6842_(restoreInvisible);
                }
            }

            previousInvisible.remove(playerId);
        }
    }
}
