// Stand-in for ParCool's com.alrex.parcool.api.client.gui.ParCoolHUDEvent: ParCool's stamina HUD posts a
// RenderEvent before it draws, and draws nothing when a listener cancels it.
package com.alrex.parcool.api.client.gui;

import net.minecraftforge.eventbus.api.Event;

public class ParCoolHUDEvent extends Event {
    public static class RenderEvent extends ParCoolHUDEvent {
        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
