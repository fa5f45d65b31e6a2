/*
 * Brings the mod's systems up when the server has started and takes them down when it is stopping.
 * On start, modules are started and map metadata is ensured before each manager receives the
 * running server in a fixed order, and a summary line is logged. On stop, convoy materialization
 * jobs, movement locks and player notifications are cleared first. The managers are then shut down
 * roughly in the reverse of their start order, convoy chunk residency is released just before the
 * arena manager, and the module registry is stopped last.
 */
package com.fenvanex.zero.server;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMovementLockManager;
import com.fenvanex.zero.mode.convoy.ConvoyTrainChunkResidency;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;
import com.fenvanex.zero.module.ModuleRegistry;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.results.MatchResultsManager;
import com.fenvanex.zero.rotation.RotationManager;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.fenvanex.zero.spawn.SpawnManager;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forge server lifecycle hooks that bring every FenvanexZERO system up when the server has started
 * and take it down when the server stops.
 */
public final class FenvanexZeroServerEvents {
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The registry and map metadata come before every manager call here, and each manager
        // below is initialized only after the ones above it, so reordering these lines changes
        // what is already running when each initialize call runs.
        ModuleRegistry.startAll();
        MapMetadataStore.ensureAll();
        // ArenaManager is called statically, while the other managers are singletons reached
        // through get().
        ArenaManager.initialize(event.getServer());
        MatchManager.get().initialize(event.getServer());
        ModeEquipmentManager.get().initialize(event.getServer());
        ReadyManager.get().initialize(event.getServer());
        SpawnManager.get().initialize(event.getServer());
        CombatManager.get().initialize(event.getServer());
        MatchResultsManager.get().initialize(event.getServer());
        RotationManager.get().initialize(event.getServer());
        RotationVotingManager.get().initialize(event.getServer());
        FlowManager.get().initialize(event.getServer());
        ObjectiveManager.get().initialize(event.getServer());
        HudSyncManager.get().initialize(event.getServer());
        FenvanexZero.LOGGER.info("FenvanexZERO command, map, arena, match, team, equipment, class, spawn, combat, ready, results, rotation, voting, flow, objective and HUD systems are online");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Materializer jobs are shut down first, before any manager shutdown runs.
        ConvoyModeMaterializer.shutdownJobs(event.getServer());
        MatchMovementLockManager.clear();
        PlayerNotificationService.clearAll();
        // Managers shut down mostly in the reverse of their start order, starting with the HUD and
        // ending with the match manager.
        HudSyncManager.get().shutdown(event.getServer());
        ObjectiveManager.get().shutdown(event.getServer());
        FlowManager.get().shutdown(event.getServer());
        RotationVotingManager.get().shutdown(event.getServer());
        RotationManager.get().shutdown(event.getServer());
        ReadyManager.get().shutdown(event.getServer());
        ModeEquipmentManager.get().shutdown(event.getServer());
        CombatManager.get().shutdown(event.getServer());
        SpawnManager.get().shutdown(event.getServer());
        MatchManager.get().shutdown(event.getServer());
        // Chunk residency is released after the match manager shuts down and before the arena
        // manager does.
        ConvoyTrainChunkResidency.releaseAll(event.getServer());
        ArenaManager.shutdown(event.getServer());
        // The module registry stops last, mirroring how it starts first in onServerStarted.
        ModuleRegistry.stopAll();
        FenvanexZero.LOGGER.info("FenvanexZERO command, map, arena, match, team, equipment, class, spawn, combat, ready, results, rotation, voting, flow, objective and HUD systems are offline");
    }

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private FenvanexZeroServerEvents() {
    }
}
