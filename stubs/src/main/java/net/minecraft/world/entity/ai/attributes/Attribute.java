// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
