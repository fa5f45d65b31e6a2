// Stand-in for Minecraft's net.minecraft.core.HolderGetter: a read-only lookup of registered values by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    /** The value under the id, or null. */
    T get(ResourceLocation id);
}
