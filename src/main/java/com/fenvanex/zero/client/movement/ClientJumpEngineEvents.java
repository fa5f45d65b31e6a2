/*
 * Forwards jump events for the local client player to ClientJumpEngine.onJump and ignores jumps by
 * any other entity. onJump's per-tick guard keeps this path and the endTick check from handling
 * one jump twice.
 */
package com.fenvanex.zero.client.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientJumpEngineEvents {
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the entity identical to f_91074_ is forwarded, not any other LocalPlayer instance.
        if (event.getEntity() instanceof LocalPlayer player && player == minecraft.f_91074_) {
            ClientJumpEngine.onJump(player);
        }
    }

    private ClientJumpEngineEvents() {
    }
}
