// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only the members that the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
