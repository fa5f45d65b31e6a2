// Stand-in for Minecraft's net.minecraft.commands.arguments.EntitySelector: only the members that the mod calls.
package net.minecraft.commands.arguments;

public class EntitySelector {
}
