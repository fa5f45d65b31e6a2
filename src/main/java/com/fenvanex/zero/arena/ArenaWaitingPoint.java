/*
 * Holds a position and facing in a given dimension that serves as an arena's waiting place. It can
 * be captured from a player or built from the spawn of the level returned by m_129783_ as a
 * fallback. teleport moves a player there, and falls back to that same level when the dimension
 * has no level. compact gives a one-line text form.
 */
package com.fenvanex.zero.arena;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Point sûr de préparation associé à une arène physique.
 *
 * <p>En son absence, FenvanexZERO utilise le spawn de l'overworld comme secours
 * explicite.</p>
 */
public record ArenaWaitingPoint(
        ResourceKey<Level> dimension,
        double x,
        double y,
        double z,
        float yaw,
        float pitch) {

    public static ArenaWaitingPoint fromPlayer(ServerPlayer player) {
        return new ArenaWaitingPoint(
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_());
    }

    /**
     * Centres the point on the spawn block horizontally, one block higher, with zero facing. For
     * example, spawn (10, 64, -3) gives (10.5, 65.0, -2.5).
     */
    public static ArenaWaitingPoint fallback(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        return new ArenaWaitingPoint(
                Level.f_46428_,
                spawn.m_123341_() + 0.5D,
                spawn.m_123342_() + 1.0D,
                spawn.m_123343_() + 0.5D,
                0.0F,
                0.0F);
    }

    /**
     * Never returns null, so teleport always gets a level even when the stored dimension is not
     * available.
     */
    public ServerLevel resolveLevel(MinecraftServer server) {
        ServerLevel level = server.m_129880_(dimension);
        return level == null ? server.m_129783_() : level;
    }

    public void teleport(ServerPlayer player, MinecraftServer server) {
        ServerLevel level = resolveLevel(server);
        player.m_8999_(level, x, y, z, yaw, pitch);
    }

    /**
     * Uses one decimal place, and Locale.ROOT keeps a decimal point rather than a comma. For
     * example, "<dimension id> @ 10.5 65.0 -2.5".
     */
    public String compact() {
        return dimension.m_135782_() + " @ "
                + String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }
}
