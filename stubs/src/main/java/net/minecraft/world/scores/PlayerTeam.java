// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only the members that the mod calls.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new HashSet<>();
    /**
     * Starts as null in this stub, while Minecraft starts a team's colour at RESET.
     */
    private ChatFormatting color;
    private Component playerPrefix;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    public Set<String> m_6809_() {
        return players;
    }

    /**
     * Setters here only store the value; Minecraft's also tell the scoreboard.
     */
    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    public void m_83360_(Component prefix) {
        this.playerPrefix = prefix;
    }

    public void m_83355_(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void m_83362_(boolean seeFriendlyInvisibles) {
        this.seeFriendlyInvisibles = seeFriendlyInvisibles;
    }

    public void m_83346_(Team.Visibility visibility) {
        this.nameTagVisibility = visibility;
    }
}
