// Stand-in for Minecraft's net.minecraft.core.Registry: only the members that the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Values by id and ids by value. */
public interface Registry<T> {
    /** The value under the id, or null. */
    T get(ResourceLocation id);

    /** The id of the value, or null when it is not registered. */
    ResourceLocation getKey(T value);

    default HolderGetter<T> m_255303_() {
        return this::get;
    }
}
