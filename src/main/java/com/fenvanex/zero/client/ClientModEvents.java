/*
 * Handles client lifecycle events on the mod bus. During client setup it queues
 * ParCoolHudBridge.initialize, and it registers the ClientKeyMappings bindings. When entity layers
 * are added it attaches the disguise and scout stealth renderers, and it registers MatchHudOverlay
 * as "match_hud".
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.client.convoyclass.ClientConvoyDisguiseRenderer;
import com.fenvanex.zero.client.convoyclass.ClientConvoyScoutStealthRenderer;
import com.fenvanex.zero.client.hud.MatchHudOverlay;
import com.fenvanex.zero.integration.ParCoolHudBridge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(
        modid = "lozariszero",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the bridge setup later on the main thread instead of on the thread that
        // dispatched the setup event.
        event.enqueueWork(ParCoolHudBridge::initialize);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Each binding must be registered here before the polling in ClientInputEvents can receive
        // its presses.
        event.register(ClientKeyMappings.OPEN_CLASS_MENU);
        event.register(ClientKeyMappings.CLASS_ABILITY_PRIMARY);
        event.register(ClientKeyMappings.CLASS_ABILITY_ALTERNATE);
        event.register(ClientKeyMappings.ENGINEER_ROTATE);
        event.register(ClientKeyMappings.SPECTATE_PREVIOUS);
        event.register(ClientKeyMappings.SPECTATE_NEXT);
    }

    @SubscribeEvent
    public static void addEntityLayers(EntityRenderersEvent.AddLayers event) {
        // Both renderers take the layer context from this event, so they can only be set up once
        // entity layers are being added.
        ClientConvoyDisguiseRenderer.initialize(event.getContext());
        ClientConvoyScoutStealthRenderer.initialize(event.getContext());
    }

    @SubscribeEvent
    public static void registerGuiOverlays(RegisterGuiOverlaysEvent event) {
        // registerAboveAll draws the match HUD on top of the other registered overlays.
        event.registerAboveAll("match_hud", MatchHudOverlay.OVERLAY);
    }

    private ClientModEvents() {
    }
}
