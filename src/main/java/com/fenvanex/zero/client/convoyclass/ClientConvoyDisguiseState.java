/*
 * Client-side registry of active disguises, keyed by the disguised player's UUID and rebuilt
 * wholesale from each ConvoyDisguisePacket. Renderers and HUD code query it for whether a player
 * is disguised, which skin and model shape to show, which team the disguise presents to the local
 * player, and which item to display in each slot. All access is synchronized on the class, and the
 * map is replaced by an immutable copy rather than mutated.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ClientConvoyDisguiseState {

    /**
     * Immutable, so readers see the complete set from a single packet.
     */
    private static Map<UUID, ConvoyDisguisePacket.Entry> disguises = Map.of();

    private ClientConvoyDisguiseState() {}

    /**
     * A null packet clears every disguise. Entries missing a target or source id are dropped; when
     * two entries share a target id, the later one wins.
     */
    public static synchronized void accept(ConvoyDisguisePacket packet) {
        Map<UUID, ConvoyDisguisePacket.Entry> next = new HashMap<>();
        if (packet != null) {
            for (ConvoyDisguisePacket.Entry entry : packet.entries()) {
                if (entry == null || entry.targetId() == null || entry.sourceId() == null) {
                    continue;
                }
                next.put(entry.targetId(), entry);
            }
        }
        disguises = Map.copyOf(next);
    }

    public static synchronized boolean isDisguised(UUID targetId) {
        return targetId != null && disguises.containsKey(targetId);
    }

    public static synchronized boolean isLocalDisguised() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && disguises.containsKey(minecraft.f_91074_.m_20148_());
    }

    public static synchronized ConvoyDisguisePacket.Entry entry(UUID targetId) {
        return targetId == null ? null : disguises.get(targetId);
    }

    /**
     * Displayed team 1 counts as friendly to a local player on "red" and 2 to one on "blue"; for
     * example, displayedTeam 2 seen by a red player gives false. Any other team value, or no
     * disguise, also gives false.
     */
    public static synchronized boolean appearsFriendlyToLocal(UUID targetId) {
        ConvoyDisguisePacket.Entry entry = entry(targetId);
        if (entry == null) {
            return false;
        }
        String localTeam = ClientHudState.snapshot().team();
        return entry.displayedTeam() == 1 && "red".equals(localTeam)
                || entry.displayedTeam() == 2 && "blue".equals(localTeam);
    }

    /**
     * Prefers the skin from the PlayerInfo found for the source id, falling back to the default
     * skin for the source UUID. Returns null only when the target has no disguise.
     */
    public static synchronized ResourceLocation skin(UUID targetId) {
        ConvoyDisguisePacket.Entry entry = entry(targetId);
        if (entry == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() != null) {
            PlayerInfo info = minecraft.m_91403_().m_104949_(entry.sourceId());
            if (info != null) {
                return info.m_105337_();
            }
        }
        return DefaultPlayerSkin.m_118627_(entry.sourceId());
    }

    /**
     * Same lookup order as skin(): the source's PlayerInfo first, then the default for its UUID.
     * Only the exact string "slim" gives true.
     */
    public static synchronized boolean slim(UUID targetId) {
        ConvoyDisguisePacket.Entry entry = entry(targetId);
        if (entry == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() != null) {
            PlayerInfo info = minecraft.m_91403_().m_104949_(entry.sourceId());
            if (info != null) {
                return "slim".equals(info.m_105336_());
            }
        }
        return "slim".equals(DefaultPlayerSkin.m_118629_(entry.sourceId()));
    }

    public static synchronized String sourceName(UUID targetId) {
        ConvoyDisguisePacket.Entry entry = entry(targetId);
        // Returns an empty string, not null, when the target is not disguised.
        return entry == null ? "" : entry.sourceName();
    }

    public static synchronized ItemStack item(UUID targetId, EquipmentSlot slot) {
        ConvoyDisguisePacket.Entry entry = entry(targetId);
        // A missing disguise or a null slot yields ItemStack.f_41583_, so callers never receive
        // null.
        if (entry == null || slot == null) {
            return ItemStack.f_41583_;
        }
        // The switch expression has no default branch, so it must name every EquipmentSlot
        // constant to compile.
        ItemStack stack = switch (slot) {
            case MAINHAND -> entry.mainHand();
            case OFFHAND -> entry.offHand();
            case HEAD -> entry.head();
            case CHEST -> entry.chest();
            case LEGS -> entry.legs();
            case FEET -> entry.feet();
        };
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }

    public static synchronized void clear() {
        disguises = Map.of();
    }
}
