// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

// Title fade-in, stay and fade-out times in ticks; the stand-in prints titles at once.
public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }
}
