// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: only the members that the mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
