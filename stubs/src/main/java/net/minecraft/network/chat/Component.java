// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members that the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
