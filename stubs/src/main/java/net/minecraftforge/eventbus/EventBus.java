// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: listeners kept by event type and called in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int order;

    // A class subscribes its static @SubscribeEvent methods, an object its instance ones.
    @Override
    public void register(Object target) {
        // Registering the same target twice adds its listeners twice in this stub, while Forge's
        // bus ignores a repeated register of the same object.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            Consumer<Event> call = event -> invoke(method, receiver, event);
            add(subscribe.priority(), subscribe.receiveCanceled(), parameters[0], call);
        }
    }

    // The event type of a plain consumer is not known at runtime: it is learnt from the casts its
    // lambda makes (see Listener.call).
    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge works out the event type from the consumer's generic signature and calls it only
        // for that type. Here the listener is tried on every posted event until a cast fails.
        add(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<? super T> consumer) {
        add(priority, receiveCanceled, eventType, consumer);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type == null || listener.type.isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing((Listener listener) -> listener.priority).thenComparingInt(listener -> listener.order));
        for (Listener listener : matching) {
            if (!event.isCanceled() || listener.receiveCanceled) {
                listener.call(event);
            }
        }
        return event.isCanceled();
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        listeners.add(new Listener(priority, receiveCanceled, type, (Consumer<Event>) consumer, order++));
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Consumer<Event> consumer;
        final int order;
        // Event classes an untyped consumer turned out not to accept.
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer, int order) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.consumer = consumer;
            this.order = order;
        }

        void call(Event event) {
            if (type != null) {
                consumer.accept(event);
                return;
            }
            if (rejected.contains(event.getClass())) {
                return;
            }
            try {
                consumer.accept(event);
            } catch (ClassCastException exception) {
                // A method reference casts its argument before its target runs; that cast fails in
                // the (hidden) lambda frame, so the trace starts at this method or at the lambda.
                StackTraceElement[] trace = exception.getStackTrace();
                String top = trace.length == 0 ? "" : trace[0].getClassName();
                if (!top.equals(Listener.class.getName()) && !top.equals(consumer.getClass().getName())) {
                    throw exception;
                }
                rejected.add(event.getClass());
            }
        }
    }
}
