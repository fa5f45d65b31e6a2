// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members that the mod calls.
package net.minecraft.client;

public class Minecraft {
}
