// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public Component text() { return text; }
}
