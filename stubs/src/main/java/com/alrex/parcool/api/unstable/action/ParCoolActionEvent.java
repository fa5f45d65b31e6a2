// Stand-in for ParCool's com.alrex.parcool.api.unstable.action.ParCoolActionEvent: what ActionProcessor posts
// on the Forge bus for one player's action. A cancelled TryToStart keeps the action from starting, a
// cancelled TryToContinue stops it.
package com.alrex.parcool.api.unstable.action;

import com.alrex.parcool.common.action.Action;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class ParCoolActionEvent extends Event {
    private final Player player;
    private final Action action;

    public ParCoolActionEvent(Player player, Action action) {
        this.player = player;
        this.action = action;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public static class TryToStartEvent extends ParCoolActionEvent {
        public TryToStartEvent(Player player, Action action) {
            super(player, action);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class StartEvent extends ParCoolActionEvent {
        public StartEvent(Player player, Action action) {
            super(player, action);
        }
    }

    public static class TryToContinueEvent extends ParCoolActionEvent {
        public TryToContinueEvent(Player player, Action action) {
            super(player, action);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    // Each tick that the action goes on, after TryToContinue.
    public static class Tick {
        public static class Pre extends ParCoolActionEvent {
            public Pre(Player player, Action action) {
                super(player, action);
            }
        }
    }

    public static class StopEvent extends ParCoolActionEvent {
        public StopEvent(Player player, Action action) {
            super(player, action);
        }
    }
}
