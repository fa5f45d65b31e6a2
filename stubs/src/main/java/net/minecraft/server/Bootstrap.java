// Stand-in for Minecraft's net.minecraft.server.Bootstrap: registers the vanilla blocks and items.
package net.minecraft.server;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Bootstrap {
    /** Loads the holder classes, whose constants register themselves; safe to call more than once. */
    public static void m_135870_() {
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
