// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt: only the members that the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    protected PrimedTnt(EntityType<?> type, Level level) {
        super(type, level);
    }
}
