// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: only the members that the mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(name);
        teamsByName.put(name, team);
        return team;
    }

    public boolean m_6546_(String playerName, PlayerTeam team) {
        PlayerTeam current = m_83500_(playerName);
        if (current != null) {
            m_6519_(playerName, current);
        }
        teamsByPlayer.put(playerName, team);
        return team.m_6809_().add(playerName);
    }

    public void m_6519_(String playerName, PlayerTeam team) {
        if (m_83500_(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team");
        }
        teamsByPlayer.remove(playerName);
        team.m_6809_().remove(playerName);
    }

    public PlayerTeam m_83500_(String playerName) {
        return teamsByPlayer.get(playerName);
    }
}
