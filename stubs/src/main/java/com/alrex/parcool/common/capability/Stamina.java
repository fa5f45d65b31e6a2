// Stand-in for ParCool's stamina of one player (see IStamina). Each player object has its own, so the
// server's player and the client's copy of it count apart.
package com.alrex.parcool.common.capability;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

public class Stamina implements IStamina {
    private static final int MAX = 100;
    private static final int REGENERATION = 1;
    private static final Map<Player, Stamina> PLAYERS = new WeakHashMap<>();

    private int value = MAX;
    private boolean exhausted;

    public static synchronized Stamina of(Player player) {
        return PLAYERS.computeIfAbsent(player, ignored -> new Stamina());
    }

    @Override
    public int get() {
        return value;
    }

    @Override
    public int getActualMaxStamina() {
        return MAX;
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    // Spends up to the amount; at zero the player is exhausted.
    public void consume(int amount) {
        value = Math.max(0, value - amount);
        if (value == 0) exhausted = true;
    }

    // One tick's regeneration; exhaustion ends once stamina is full again.
    public void recover() {
        value = Math.min(MAX, value + REGENERATION);
        if (value == MAX) exhausted = false;
    }
}
