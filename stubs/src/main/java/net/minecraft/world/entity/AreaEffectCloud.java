// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    protected AreaEffectCloud(EntityType<?> type, Level level) {
        super(type, level);
    }
}
