// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only the members that the mod calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
