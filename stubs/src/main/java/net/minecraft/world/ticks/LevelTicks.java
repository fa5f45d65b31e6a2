// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only the members that the mod calls.
package net.minecraft.world.ticks;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

// Scheduled ticks by position and type, with the game time they are due at. The stand-in's blocks
// have no tick behaviour, so a due tick is just dropped.
public class LevelTicks<T> {
    private final Map<Scheduled<T>, Long> scheduled = new HashMap<>();

    public boolean m_183582_(BlockPos pos, T type) {
        return scheduled.containsKey(new Scheduled<>(pos, type));
    }

    public void schedule(BlockPos pos, T type, long dueTime) {
        scheduled.putIfAbsent(new Scheduled<>(pos.m_7949_(), type), dueTime);
    }

    public void tick(long gameTime) {
        scheduled.values().removeIf(due -> due <= gameTime);
    }

    private record Scheduled<T>(BlockPos pos, T type) {
    }
}
