// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: collects the mod's HUD overlays in drawing order.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();

    // Drawn after every other overlay; the id gets the registering mod's namespace.
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id), overlay));
    }

    public List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }
}
