// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only the members that the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** The vanilla registries; here they share their entries with Forge's registry of the same kind. */
public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = view(ForgeRegistries.BLOCKS);

    private static <T> Registry<T> view(IForgeRegistry<T> registry) {
        return new Registry<>() {
            @Override
            public T get(ResourceLocation id) {
                return registry.containsKey(id) ? registry.getValue(id) : null;
            }

            @Override
            public ResourceLocation getKey(T value) {
                return registry.getKey(value);
            }
        };
    }
}
