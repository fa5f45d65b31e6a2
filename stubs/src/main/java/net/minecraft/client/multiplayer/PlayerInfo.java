// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only the members that the mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
