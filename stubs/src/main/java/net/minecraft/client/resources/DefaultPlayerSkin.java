// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: only the members that the mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
