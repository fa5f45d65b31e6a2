// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only the members that the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

// The stand-in host keeps no light levels, so there is nothing to recheck.
public class LevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}
