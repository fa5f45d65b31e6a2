// Stand-in for Minecraft's net.minecraft.world.scores.Team: only the members that the mod calls.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String m_5758_();

    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }
}
