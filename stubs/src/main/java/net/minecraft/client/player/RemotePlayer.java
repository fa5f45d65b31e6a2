// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer: the client's copy of another player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, Player source) {
        super(level, source);
    }
}
