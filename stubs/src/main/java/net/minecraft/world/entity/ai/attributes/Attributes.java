// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    // The players' walking speed.
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.1D, 0.0D, 1024.0D);
}
