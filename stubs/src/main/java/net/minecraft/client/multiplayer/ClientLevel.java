// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members that the mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
}
