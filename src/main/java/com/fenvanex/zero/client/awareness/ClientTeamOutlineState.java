/*
 * This class holds the set of player IDs from the latest team outline packet and answers isAlly
 * queries for the renderer. A null or disabled packet, or a tick with no level, no local player or
 * a hidden HUD, empties the set. The set is only filled again by a later packet.
 */
package com.fenvanex.zero.client.awareness;

import com.fenvanex.zero.client.convoyclass.ClientConvoyDisguiseState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyScoutStealthState;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.network.packet.TeamOutlinePacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientTeamOutlineState {
    private static Set<UUID> allyIds = Set.of();
    private static boolean enabled;

    public static synchronized void accept(TeamOutlinePacket packet) {
        // A null packet counts as disabled and clears the ally set.
        enabled = packet != null && packet.enabled();
        if (!enabled) {
            allyIds = Set.of();
            return;
        }

        // The red and blue ID lists are joined into a single immutable ally set, so a player on
        // either team counts as an ally.
        Set<UUID> friendly = new HashSet<>(packet.redIds());
        friendly.addAll(packet.blueIds());
        allyIds = Set.copyOf(friendly);
    }

    public static synchronized boolean isAlly(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!enabled || player == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null || !ClientHudState.snapshot().visible()) return false;
        // The local player and any player failing one of the entity state checks are never
        // reported as allies.
        if (player == minecraft.f_91074_ || player.m_213877_() || !player.m_6084_() || player.m_5833_() || player.m_20177_(minecraft.f_91074_)) return false;
        UUID playerId = player.m_20148_();
        // Scout stealth is checked first, so a hidden player is never marked; otherwise a disguise
        // can make a player outside the set count as friendly.
        if (ClientConvoyScoutStealthState.isHidden(playerId)) return false;
        return allyIds.contains(playerId) || ClientConvoyDisguiseState.appearsFriendlyToLocal(playerId);
    }

    public static synchronized void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !ClientHudState.snapshot().visible()) clear();
    }

    public static synchronized void clear() {
        enabled = false;
        allyIds = Set.of();
    }

    private ClientTeamOutlineState() {
    }
}
