// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only the members that the mod calls.
// The player this client is logged in as (see AbstractClientPlayer for how it follows the server).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, Player source) {
        super(level, source);
    }

    // displayClientMessage: shown on this client (chat or action bar), printed as "[NAME] text"
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[" + m_36316_().getName() + "] " + I18n.plain(message));
    }
}
