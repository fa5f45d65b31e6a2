// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent: client renderer setup on the mod bus.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public abstract class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    // Renderers may build extra layers here from the renderer context.
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRendererProvider.Context context;

        public AddLayers(EntityRendererProvider.Context context) {
            this.context = context;
        }

        public EntityRendererProvider.Context getContext() {
            return context;
        }
    }
}
