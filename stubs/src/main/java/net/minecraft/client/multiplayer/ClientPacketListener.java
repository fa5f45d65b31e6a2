// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members that the mod calls.
// The client's connection to the server, which runs in the same process.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) {
        this.player = player;
    }

    // getPlayerInfo: the tab-list entry of an online player, or null
    public PlayerInfo m_104949_(UUID id) {
        Player online = player.source().m_20194_() == null ? null
                : player.source().m_20194_().m_6846_().m_11259_(id);
        return online == null ? null : new PlayerInfo(online.m_36316_());
    }

    // send: the server handles the packet for this client's player
    public void m_104955_(Packet packet) {
        if (packet instanceof ServerboundSetCarriedItemPacket carried) {
            // The server takes only a hotbar slot.
            if (carried.slot() >= 0 && carried.slot() < 9) player.source().m_150109_().f_35977_ = carried.slot();
        }
    }
}
