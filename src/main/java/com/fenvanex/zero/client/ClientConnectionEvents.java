/*
 * Clears client-side match state whenever the client logs into or out of a server, so nothing from
 * an earlier session carries over. Both handlers clear EffectiveClientConfig and then run a
 * FULL_RESET through ClientMatchIntegrityState, which also wipes the HUD, results and rotation
 * vote state.
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.network.packet.MatchIntegrityResetPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientConnectionEvents {
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        EffectiveClientConfig.clear();
        ClientMatchIntegrityState.reset(MatchIntegrityResetPacket.ResetScope.FULL_RESET);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        EffectiveClientConfig.clear();
        ClientMatchIntegrityState.reset(MatchIntegrityResetPacket.ResetScope.FULL_RESET);
    }

    private ClientConnectionEvents() {
    }
}
