// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members that the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public int m_11309_() {
        return players.size();
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_6302_().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    // Login for the launcher: the player joins the list and its level, then PlayerLoggedInEvent.
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    // Logout for the launcher: PlayerLoggedOutEvent, then the player leaves its level and the list.
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().removeEntity(player);
        players.remove(player);
    }

    // Respawn for the launcher: the dead player leaves its level, its copy (which posts
    // PlayerEvent.Clone) takes its place in the list and joins the copy's level.
    public ServerPlayer respawn(ServerPlayer player) {
        player.m_284548_().removeEntity(player);
        ServerPlayer fresh = player.copyForRespawn();
        players.set(players.indexOf(player), fresh);
        fresh.m_284548_().m_7967_(fresh);
        return fresh;
    }
}
