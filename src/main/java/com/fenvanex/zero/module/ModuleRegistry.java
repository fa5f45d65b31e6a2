/*
 * Holds the single ordered table of modules keyed by id, filled once by bootstrap and then started
 * and stopped as a group. Insertion order is the start order: data, match, maps, arenas, shop,
 * integrations. Stopping walks the same list backwards, so integrations stop first and data stops
 * last. bootstrap must run before startAll, or there is nothing to start.
 */
package com.fenvanex.zero.module;

import com.fenvanex.zero.module.impl.ArenaModule;
import com.fenvanex.zero.module.impl.DataModule;
import com.fenvanex.zero.module.impl.IntegrationModule;
import com.fenvanex.zero.module.impl.MapModule;
import com.fenvanex.zero.module.impl.MatchModule;
import com.fenvanex.zero.module.impl.ShopModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModuleRegistry {
    private static final Map<String, FenvanexModule> MODULES = new LinkedHashMap<>();
    private static boolean bootstrapped;

    public static synchronized void bootstrap() {
        // A second call is a no-op, so no module is constructed twice.
        if (bootstrapped) return;
        register(new DataModule());
        register(new MatchModule());
        register(new MapModule());
        register(new ArenaModule());
        register(new ShopModule());
        register(new IntegrationModule());
        bootstrapped = true;
    }

    public static synchronized void startAll() {
        MODULES.values().forEach(FenvanexModule::start);
    }

    public static synchronized void stopAll() {
        // The copy gives an indexable list so the modules can be walked in reverse.
        final List<FenvanexModule> modules = new ArrayList<>(MODULES.values());
        for (int index = modules.size() - 1; index >= 0; index--) {
            modules.get(index).stop();
        }
    }

    public static synchronized Collection<FenvanexModule> modules() {
        // Returns an unmodifiable copy, so later registrations never show up in, or can be added
        // through, the result.
        return List.copyOf(MODULES.values());
    }

    public static synchronized Optional<FenvanexModule> module(final String id) {
        return Optional.ofNullable(MODULES.get(id));
    }

    private static void register(final FenvanexModule module) {
        // The existing entry is kept, and the duplicate throws IllegalStateException and aborts
        // bootstrap before bootstrapped is set.
        final FenvanexModule previous = MODULES.putIfAbsent(module.id(), module);
        if (previous != null) {
            throw new IllegalStateException("Duplicate FenvanexZERO module ID: " + module.id());
        }
    }

    private ModuleRegistry() {
    }
}
