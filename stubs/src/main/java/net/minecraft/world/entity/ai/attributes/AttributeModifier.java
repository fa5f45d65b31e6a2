// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
