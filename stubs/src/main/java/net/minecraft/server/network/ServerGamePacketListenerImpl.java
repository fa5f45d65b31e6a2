// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members that the mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
