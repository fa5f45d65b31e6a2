// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only the members that the mod calls.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
}
