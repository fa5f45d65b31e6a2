// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only the members that the mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntitySelector> {
}
