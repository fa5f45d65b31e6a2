// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only the members that the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    // Creative and spectator players take no ordinary damage; spectators always fly.
    public boolean f_35934_;
    public boolean f_35935_;
}
