// Stand-in for ParCool's com.alrex.parcool.common.action.Action: one parkour move, named by its class
// (WallJump is "wall_jump"), with how long it lasts, the push it gives and the stamina it costs.
package com.alrex.parcool.common.action;

import java.util.Locale;

public abstract class Action {
    private final int duration;
    private final double forward;
    private final double upward;
    private final int staminaCost;

    // duration in ticks; forward and upward speed in blocks per tick
    protected Action(int duration, double forward, double upward, int staminaCost) {
        this.duration = duration;
        this.forward = forward;
        this.upward = upward;
        this.staminaCost = staminaCost;
    }

    public String id() {
        return getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    public int duration() {
        return duration;
    }

    public double forward() {
        return forward;
    }

    public double upward() {
        return upward;
    }

    public int staminaCost() {
        return staminaCost;
    }
}
