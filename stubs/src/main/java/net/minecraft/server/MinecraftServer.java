// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members that the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

// One overworld, whose saved data lives in WORLD_FOLDER/data.
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, worldFolder.resolve("data")));
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Scoreboard m_129896_() {
        return scoreboard;
    }

    public int m_129921_() {
        return tickCount;
    }

    // One server tick for the launcher, which posts the tick events around it.
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    // Writes every level's dirty saved data.
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
    }
}
