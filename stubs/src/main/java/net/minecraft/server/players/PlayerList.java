// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members that the mod calls.
package net.minecraft.server.players;

public class PlayerList {
}
