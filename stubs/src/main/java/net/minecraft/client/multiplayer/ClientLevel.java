// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members that the mod calls.
// The client's view of the level its player is in: blocks and game time are read from the server's
// level, players are client copies refreshed once per client tick.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level server;
    private final Map<UUID, AbstractClientPlayer> players = new LinkedHashMap<>();

    public ClientLevel(Level server) {
        super(server.m_46472_(), true);
        this.server = server;
    }

    public Level server() {
        return server;
    }

    public void addPlayer(AbstractClientPlayer player) {
        players.put(player.m_20148_(), player);
    }

    // One client tick: players who came into the server's level get a copy, players who left lose
    // theirs, and every copy takes the server's state.
    public void tick() {
        gameTime = server.m_46467_();
        dayTime = server.m_46468_();
        List<UUID> present = new ArrayList<>();
        for (Player player : server.m_6907_()) {
            present.add(player.m_20148_());
            AbstractClientPlayer copy = players.get(player.m_20148_());
            // A player the server replaced (respawn) gets a new copy.
            if (copy == null || copy.source() != player) players.put(player.m_20148_(), new RemotePlayer(this, player));
            else copy.sync();
        }
        players.keySet().retainAll(present);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    // players
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return new ArrayList<>(players.values());
    }
}
