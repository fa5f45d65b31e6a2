// Stand-in for ParCool's com.alrex.parcool.common.capability.IStamina: a player's stamina, which actions
// spend and which comes back each tick that the player does no action (see Stamina).
package com.alrex.parcool.common.capability;

import net.minecraft.world.entity.player.Player;

public interface IStamina {
    static IStamina get(Player player) {
        return Stamina.of(player);
    }

    int get();

    int getActualMaxStamina();

    boolean isExhausted();
}
