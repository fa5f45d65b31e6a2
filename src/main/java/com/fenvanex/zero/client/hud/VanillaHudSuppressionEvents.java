/*
 * Cancels vanilla and foreign GUI overlays before they render while the HUD snapshot is visible.
 * The checks run in a fixed order: interaction hints are hidden even for spectators, food is
 * hidden for non-spectators regardless of config, and the remaining groups are hidden only when
 * the HUD is enabled and set to replace the vanilla HUD.
 */
package com.fenvanex.zero.client.hud;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.hud.HudSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class VanillaHudSuppressionEvents {
    /**
     * LOWEST priority with receiveCanceled makes this handler run after the others, and also for
     * events another listener already canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        HudSnapshot snapshot = ClientHudState.snapshot();
        // Nothing is hidden while f_91074_ is null, f_91066_.f_92062_ is true, f_91080_ is set, or
        // the snapshot is hidden.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null || !snapshot.visible()) return;
        ResourceLocation id = event.getOverlay().id();
        if (CombatHudOverlayRules.isForeignInteractionHint(id.m_135827_(), id.m_135815_())) {
            event.setCanceled(true);
            return;
        }
        // Spectators keep every overlay except the interaction hint.
        if (snapshot.spectator()) return;
        if (CombatHudOverlayRules.isFood(id.m_135827_(), id.m_135815_())) {
            event.setCanceled(true);
            return;
        }
        if (!EffectiveClientConfig.hudEnabled() || !EffectiveClientConfig.replaceVanillaHud()) return;
        // showCombatVitals and compactHotbar decide whether vitals and the hotbar go too; suppress
        // hides food and experience either way.
        if (CombatHudOverlayRules.suppress(id.m_135827_(), id.m_135815_(),
                EffectiveClientConfig.showCombatVitals(), EffectiveClientConfig.compactHotbar())) {
            event.setCanceled(true);
        }
    }

    private VanillaHudSuppressionEvents() {
    }
}
