/*
 * A static lookup table from normalized names to mode runtimes, filled with four built-in mode
 * managers when the class is first loaded. Names are trimmed and lower-cased, and a mode is
 * resolved by its type first and then by its id. Registration is synchronized, but lookups read
 * the maps without locking.
 */
package com.fenvanex.zero.mode.runtime;

import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.mode.TeamDeathmatchManager;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.domination.DominationManager;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModeRuntimeRegistry {
    /**
     * This maps each normalized alias, including the runtime id, to its runtime. It keeps
     * insertion order, and each alias is owned by exactly one runtime.
     */
    private static final Map<String, ModeRuntime> BY_ALIAS = new LinkedHashMap<>();
    /**
     * This holds each runtime once, in registration order, which is the order ModeManager clears
     * them in.
     */
    private static final Set<ModeRuntime> RUNTIMES = new LinkedHashSet<>();

    static {
        register(TeamDeathmatchManager.get());
        register(DominationManager.get());
        register(SearchDestroyManager.get());
        register(ConvoyManager.get());
    }

    /**
     * All conflicts are checked before anything is written, so a rejected runtime leaves the
     * registry unchanged. Registering the same instance again passes the check and changes
     * nothing.
     */
    public static synchronized void register(ModeRuntime runtime) {
        if (runtime == null) {
            throw new IllegalArgumentException("runtime");
        }
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        aliases.add(normalize(runtime.runtimeId()));
        if (runtime.aliases() != null) {
            runtime.aliases().stream()
                    .map(ModeRuntimeRegistry::normalize)
                    .filter(value -> !value.isBlank())
                    .forEach(aliases::add);
        }
        // A null or blank runtimeId normalizes to an empty name, which is removed here, so the
        // runtime must then be registered by its aliases alone.
        aliases.remove("");
        if (aliases.isEmpty()) {
            throw new IllegalArgumentException("Mode runtime has no valid identifier");
        }
        for (String alias : aliases) {
            ModeRuntime existing = BY_ALIAS.get(alias);
            if (existing != null && existing != runtime) {
                throw new IllegalStateException("Mode alias already registered: " + alias);
            }
        }
        RUNTIMES.add(runtime);
        for (String alias : aliases) {
            BY_ALIAS.put(alias, runtime);
        }
    }

    public static Optional<ModeRuntime> resolve(MatchModeSnapshot mode) {
        if (mode == null) {
            return Optional.empty();
        }
        // The type takes priority over the id. If both normalize to names held by different
        // runtimes, the type's runtime wins.
        ModeRuntime runtime = BY_ALIAS.get(normalize(mode.type()));
        if (runtime == null) {
            runtime = BY_ALIAS.get(normalize(mode.id()));
        }
        return Optional.ofNullable(runtime);
    }

    public static Optional<ModeRuntime> resolve(String typeOrId) {
        return Optional.ofNullable(BY_ALIAS.get(normalize(typeOrId)));
    }

    /**
     * This returns an immutable snapshot, so callers may iterate it while registration continues.
     */
    public static List<ModeRuntime> runtimes() {
        return List.copyOf(RUNTIMES);
    }

    /**
     * Map.copyOf gives an unmodifiable map with unspecified iteration order, so registration order
     * is not kept in the result.
     */
    public static Map<String, String> aliasMap() {
        Map<String, String> result = new LinkedHashMap<>();
        BY_ALIAS.forEach((alias, runtime) -> result.put(alias, runtime.runtimeId()));
        return Map.copyOf(result);
    }

    /**
     * Runtimes are matched by identity, and the result is in registration order.
     */
    public static Collection<String> aliasesFor(ModeRuntime runtime) {
        List<String> values = new ArrayList<>();
        BY_ALIAS.forEach((alias, value) -> {
            if (value == runtime) {
                values.add(alias);
            }
        });
        return List.copyOf(values);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale. A null value
     * normalizes to an empty name, which matches no registered alias.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private ModeRuntimeRegistry() {
    }
}
