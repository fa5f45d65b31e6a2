// Stand-in for Minecraft's net.minecraft.commands.Commands: only the members that the mod calls.
package net.minecraft.commands;

public class Commands {
}
