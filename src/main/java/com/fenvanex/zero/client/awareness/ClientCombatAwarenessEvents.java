/*
 * At the end of every client tick, this class advances the outline, reveal and scout-stealth
 * states, always in that order.
 */
package com.fenvanex.zero.client.awareness;

import com.fenvanex.zero.client.convoyclass.ClientConvoyRevealState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyScoutStealthState;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientCombatAwarenessEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to one phase means each state ticks once per client tick and not twice.
        if (event.phase != TickEvent.Phase.END) return;
        ClientTeamOutlineState.tick();
        ClientConvoyRevealState.tick();
        ClientConvoyScoutStealthState.tick();
    }

    private ClientCombatAwarenessEvents() {
    }
}
