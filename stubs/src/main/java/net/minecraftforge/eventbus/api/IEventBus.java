// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: subscribing and posting events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Unlike Forge's interface, this one has no unregister.
 */
public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<? super T> consumer);

    boolean post(Event event);
}
