// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Display.ItemDisplay> f_268643_ =
            new EntityType<>("minecraft:item_display", 0.0F, 0.0F, 0.0F, Display.ItemDisplay::new);

    private final String id;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, float width, float height, float eyeHeight, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.factory = factory;
        // Minecraft registers types separately; here constructing one enters it in the Forge
        // registry under its id.
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), this);
    }

    // Makes a new entity of this type in the level without adding it there.
    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float width() { return width; }

    public float height() { return height; }

    public float eyeHeight() { return eyeHeight; }

    @Override
    public String toString() { return id; }
}
