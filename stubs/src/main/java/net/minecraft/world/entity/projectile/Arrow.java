// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private static final EntityType<Arrow> TYPE = new EntityType<>("minecraft:arrow", 0.5F, 0.5F, 0.13F, null);

    public Arrow(Level level, double x, double y, double z) {
        super(TYPE, level);
        m_6021_(x, y, z);
    }
}
