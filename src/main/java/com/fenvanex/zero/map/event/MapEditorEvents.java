/*
 * Handles Forge events for block clicks, block breaks and placements, and the end of each server
 * tick. A left or right click with MAP_WAND, when the m_20310_(2) check passes, sets point one or
 * point two of the player's MapSelection and cancels the event. Any other click, break or place
 * goes to ArenaRuntimeController, which may cancel it and notify the player. Each server tick
 * first advances the game managers in a fixed order. Then, every SELECTION_OUTLINE_INTERVAL_TICKS
 * ticks, it redraws selection outlines, marker sessions and objective zones for each player.
 * outlineTicker is the only state the handlers share.
 */
package com.fenvanex.zero.map.event;

import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeController;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerRenderer;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionManager;
import com.fenvanex.zero.map.selection.SelectionOutlineRenderer;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.objective.ObjectiveVisualizationManager;
import com.fenvanex.zero.objective.ObjectiveZoneRenderer;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.fenvanex.zero.spawn.SpawnManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MapEditorEvents {
    /**
     * Counts END-phase ticks since the last redraw and is reset to 0 when it reaches the
     * configured interval. With an interval of 10 it counts 1 through 10, and the redraw runs on
     * every tenth tick. An interval of 0 or 1 redraws on every tick.
     */
    private static int outlineTicker;

    /**
     * The body runs only when m_5776_ is false and the entity is a ServerPlayer, which also binds
     * player. The wand branch returns early, so a wand click with the check passing never reaches
     * the arena interaction check.
     */
    @SubscribeEvent public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) { if (!(event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player))){ if (player.m_21205_().m_150930_(FenvanexZeroItems.MAP_WAND.get()) && player.m_20310_(2)) { event.setCanceled(true); MapSelection selection = SelectionManager.getOrCreate(player.m_20148_()); BlockPos position = event.getPos().m_7949_(); selection.setFirst(player.m_9236_().m_46472_(), position); player.m_213846_(LocalizedText.component(player, "§6FenvanexZERO §8» §aPoint 1: §f" + format(position))); return;
        } ArenaRuntimeController.interactionBlockReason(player, event.getPos()).ifPresent(reason -> { event.setCanceled(true); ArenaRuntimeController.notifyBlocked(player, reason); });
    } }

    /**
     * Mirrors the left-click handler but stores point two. It marks the cancelled wand click
     * SUCCESS and a blocked click FAIL. The size line is sent only when bounds() yields a value.
     */
    @SubscribeEvent public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) { if (!(event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player))){ if (player.m_21205_().m_150930_(FenvanexZeroItems.MAP_WAND.get()) && player.m_20310_(2)) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); MapSelection selection = SelectionManager.getOrCreate(player.m_20148_()); BlockPos position = event.getPos().m_7949_(); selection.setSecond(player.m_9236_().m_46472_(), position); player.m_213846_(LocalizedText.component(player, "§6FenvanexZERO §8» §bPoint 2: §f" + format(position))); selection.bounds().ifPresent(bounds -> player.m_213846_(LocalizedText.component(player, "§7Selection: §f" + bounds.sizeX() + "×" + bounds.sizeY() + "×" + bounds.sizeZ() + " §8(" + bounds.volume() + " blocks)"))); return;
        } ArenaRuntimeController.interactionBlockReason(player, event.getPos()).ifPresent(reason -> { event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); ArenaRuntimeController.notifyBlocked(player, reason); });
    } }

    /**
     * Block breaks are checked with modificationBlockReason rather than the interaction check, and
     * the wand gives no exemption here.
     */
    @SubscribeEvent public static void onBlockBreak(BlockEvent.BreakEvent event) { if (!(event.getLevel().m_5776_() || !(event.getPlayer() instanceof ServerPlayer player))) ArenaRuntimeController.modificationBlockReason(player, event.getPos()).ifPresent(reason -> { event.setCanceled(true); ArenaRuntimeController.notifyBlocked(player, reason); }); }

    /**
     * Applies the same modification veto to block placement, with the same condition on m_5776_
     * and ServerPlayer.
     */
    @SubscribeEvent public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) { if (!(event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player))) ArenaRuntimeController.modificationBlockReason(player, event.getPos()).ifPresent(reason -> { event.setCanceled(true); ArenaRuntimeController.notifyBlocked(player, reason); }); }

    /**
     * Every manager ticks before the outline counter advances, so the redraw interval never delays
     * game logic. Objective zones are drawn only when visualization is enabled for the player, a
     * match session exists, its arena is registered, and the player's m_46472_ equals the arena's
     * dimension. The snapshot is taken again for each player.
     */
    @SubscribeEvent public static void onServerTick(TickEvent.ServerTickEvent event) { if (event.phase != TickEvent.Phase.END) return; MapTaskManager.tick(event.getServer()); ArenaManager.tick(event.getServer()); ArenaRuntimeController.tickPlayers(event.getServer()); MatchManager.get().tick(event.getServer()); ObjectiveManager.get().tick(event.getServer()); ReadyManager.get().tick(event.getServer());  ClassManager.get().tick(event.getServer()); ConvoyClassManager.get().tick(event.getServer()); SpawnManager.get().tick(event.getServer()); CombatManager.get().tick(event.getServer()); HudSyncManager.get().tick(event.getServer()); RotationVotingManager.get().tick(event.getServer()); FlowManager.get().tick(event.getServer()); outlineTicker++; if (outlineTicker < FenvanexZeroConfig.SELECTION_OUTLINE_INTERVAL_TICKS.get()) return; outlineTicker = 0; for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) { SelectionManager.get(player.m_20148_()).ifPresent(selection -> SelectionOutlineRenderer.render(player, selection)); MapMarkerEditorManager.get(player.m_20148_()).ifPresent(session -> MapMarkerRenderer.render(player, session)); if (ObjectiveVisualizationManager.enabled(player.m_20148_())) { MatchSession match = MatchManager.get().session(event.getServer()).orElse(null); ArenaRuntime arena = match == null ? null : ArenaRuntimeRegistry.get(match.arenaId()).orElse(null); if (arena != null && player.m_9236_().m_46472_().equals(arena.dimension())) ObjectiveManager.get().snapshot(event.getServer()).zones().forEach(zone -> ObjectiveZoneRenderer.render(player, zone)); } } }

    /**
     * Joins the three coordinates with spaces, for example 12 64 -3. The private constructor keeps
     * the holder from being instantiated.
     */
    private static String format(BlockPos position) { return position.m_123341_() + " " + position.m_123342_() + " " + position.m_123343_(); } private MapEditorEvents() { }
}
