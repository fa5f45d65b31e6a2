/*
 * Holds the latest HUD snapshot sent to the client and the local tick it arrived on, and counts
 * its timers down locally between updates. accept and clear stamp receivedClientTick, which the
 * displayed methods subtract from the current tick; timers only run down in the phases or life
 * states listed, otherwise the snapshot value is returned as is. No method here synchronizes.
 */
package com.fenvanex.zero.client.hud;

import com.fenvanex.zero.hud.HudSnapshot;

import net.minecraft.client.Minecraft;

public final class ClientHudState {
    /**
     * Starts as a hidden snapshot with sequence 0, so snapshot() has a value before any accept
     * call.
     */
    private static HudSnapshot current = HudSnapshot.hidden(0L);
    private static long receivedClientTick;

    public static void accept(HudSnapshot snapshot) {
        current = snapshot;
        receivedClientTick = clientTick();
    }

    public static HudSnapshot snapshot() {
        return current;
    }

    public static int displayedTimerTicks() {
        if (!current.visible()) return 0;
        String phase = current.phase();
        // Only "active" and "countdown" tick down locally; timerTicks 200 received at tick 1000
        // shows 150 at tick 1050 and stops at 0.
        if (!"active".equals(phase) && !"countdown".equals(phase)) return current.timerTicks();
        long elapsed = Math.max(0L, clientTick() - receivedClientTick);
        return Math.max(0, current.timerTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));
    }

    public static int displayedLifeTicks() {
        if (!current.visible()) return 0;
        // The life timer runs down locally only in the "waiting" and "protected" states.
        if (!"waiting".equals(current.lifeState()) && !"protected".equals(current.lifeState())) return current.lifeTicks();
        long elapsed = Math.max(0L, clientTick() - receivedClientTick);
        return Math.max(0, current.lifeTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));
    }

    public static void clear() {
        // The hidden snapshot gets a sequence one past the one it replaces.
        current = HudSnapshot.hidden(current.sequence() + 1L);
        receivedClientTick = clientTick();
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private ClientHudState() {
    }
}
