// Stand-in for ParCool's stamina HUD: the local player's stamina as a bar with its numbers, drawn unless a
// listener cancels the ParCoolHUDEvent.RenderEvent posted first.
package com.alrex.parcool.client.hud;

import com.alrex.parcool.api.client.gui.ParCoolHUDEvent;
import com.alrex.parcool.common.capability.IStamina;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

public final class StaminaHUD {
    public static final IGuiOverlay OVERLAY = StaminaHUD::render;

    /**
     * This stub draws a plain filled bar with one text line at a fixed spot near the bottom-right
     * corner, while ParCool's own stamina HUD draws textured gauges whose style and placement come
     * from its client config.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || MinecraftForge.EVENT_BUS.post(new ParCoolHUDEvent.RenderEvent())) return;
        IStamina stamina = IStamina.get(minecraft.f_91074_);
        int color = stamina.isExhausted() ? 0xFFFF5050 : 0xFF50C8FF;
        int filled = 80 * stamina.get() / stamina.getActualMaxStamina();
        graphics.m_280509_(width - 90, height - 12, width - 90 + filled, height - 8, color);
        graphics.m_280056_(minecraft.f_91062_, "Stamina " + stamina.get() + " / " + stamina.getActualMaxStamina()
                + (stamina.isExhausted() ? " (exhausted)" : ""), width - 90, height - 22, color, true);
    }

    private StaminaHUD() {
    }
}
