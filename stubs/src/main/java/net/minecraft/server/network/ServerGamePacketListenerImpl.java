// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members that the mod calls.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

// A player's connection. What its client would show (titles, subtitles) prints as "[NAME] text";
// what its client would do (take the selected hotbar slot) happens to the player at once.
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            player.show(title.text());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle && !subtitle.text().getString().isEmpty()) {
            player.show(subtitle.text());
        } else if (packet instanceof ClientboundSetCarriedItemPacket carried) {
            player.m_150109_().f_35977_ = carried.slot();
        }
    }

    // Puts the player at the position and rotation. The relative flags only shape what a real
    // client is told; the server side is absolute either way.
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    // A hotbar slot chosen on the client.
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) player.m_150109_().f_35977_ = packet.slot();
    }
}
