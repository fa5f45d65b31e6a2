/*
 * Reports, through Forge's mod list, which mods from a fixed list are loaded, and answers the same
 * question for any single mod id.
 */
package com.fenvanex.zero.integration;

import java.util.List;

import net.minecraftforge.fml.ModList;

public final class IntegrationProbe {
    /**
     * The order of these entries is the order of the list returned by snapshot.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            new Definition("tacz", "TaCZ"),
            new Definition("kubejs", "KubeJS"),
            new Definition("entityjs", "EntityJS"),
            new Definition("geckolib", "GeckoLib"),
            new Definition("parcool", "ParCool"),
            new Definition("create", "Create"),
            new Definition("caps_awim_tactical_gear_rework", "CAPS Awim Tactical Gear Rework")
    );

    /**
     * Fetches the mod list once and maps each definition to an entry in a new unmodifiable list,
     * so the result shows load state only at the moment of the call.
     */
    public static List<IntegrationInfo> snapshot() {
        ModList modList = ModList.get();
        return DEFINITIONS.stream()
                .map(definition -> new IntegrationInfo(
                        definition.modId(),
                        definition.displayName(),
                        modList.isLoaded(definition.modId())
                ))
                .toList();
    }

    public static boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    private IntegrationProbe() {}

    private record Definition(String modId, String displayName) {}
}
