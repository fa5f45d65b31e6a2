// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members that the mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
