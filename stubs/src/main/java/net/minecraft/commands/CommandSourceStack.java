// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only the members that the mod calls.
package net.minecraft.commands;

public class CommandSourceStack implements SharedSuggestionProvider {
}
