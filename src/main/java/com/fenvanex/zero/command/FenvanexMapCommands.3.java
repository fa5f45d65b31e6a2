package com.fenvanex.zero.command;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Registers the short "mark" and "marks" command trees. Every builder here lives only in this
 * class and is attached through the two tree methods.
 */
public final class FenvanexMapCommands {
    /**
     * Runs on each suggestion request, so snapshots saved after registration are offered without
     * rebuilding the tree.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);

    /**
     * Offers mode ids as hints only. The "kind" argument is a free word, so ids that are not
     * registered still reach markerAdd.
     */
    private static final SuggestionProvider<CommandSourceStack> GAME_MODE_ID_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(FenvanexDataRegistry.snapshot().modes().keySet().stream(), builder);

    /**
     * The fixed cover kinds are hints only. Any single word is accepted and stored as the cover
     * label.
     */
    private static final SuggestionProvider<CommandSourceStack> COVER_KIND_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82970_(
                    List.of("low", "high", "left", "right", "sniper", "retreat"),
                    builder);

    /**
     * Only the removal branch attaches these. Adding a bomb site takes any word, so sites other
     * than "a" and "b" can exist but are never suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> BOMB_SITE_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82970_(List.of("a", "b"), builder);

    /**
     * Builds "mark", which places markers at the source. Team literals and "ffa" all add
     * PLAYER_SPAWN with that label. "spec" and "spectator" are aliases for SPECTATOR "default". A
     * bare "npc" uses the preset "default". Convoy stages run 0 to 32. A checkpoint without
     * bonus_seconds grants 90 seconds, and an explicit value may be 0 to 900. A bare objective
     * "kind" adds a plain OBJECTIVE marker. Adding an objective_id requires a radius before the
     * command runs, and height then defaults to 4.0. A bomb site defaults to radius 4.0 and height
     * 3.0, and "quick" passes an extra true flag with the same defaults, so "bomb a quick 6" uses
     * radius 6 and height 3.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortMarkCommands() {
        // The m_6761_(2) gate sits on the root, so it applies to every subcommand below it.
        return Commands.m_82127_("mark")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("red").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "red")))
                .then(Commands.m_82127_("blue").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "blue")))
                .then(Commands.m_82127_("convoy")
                        .then(Commands.m_82127_("escort").then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 32))
                                .executes(context -> markerAddConvoySpawn((CommandSourceStack) context.getSource(), "escort", IntegerArgumentType.getInteger(context, "stage")))))
                        .then(Commands.m_82127_("defense").then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 32))
                                .executes(context -> markerAddConvoySpawn((CommandSourceStack) context.getSource(), "defense", IntegerArgumentType.getInteger(context, "stage")))))
                        .then(Commands.m_82127_("checkpoint").then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(context -> markerAddConvoyCheckpoint((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "id"), 90))
                                .then(Commands.m_82129_("bonus_seconds", IntegerArgumentType.integer(0, 900))
                                        .executes(context -> markerAddConvoyCheckpoint((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "bonus_seconds"))))))
                        .then(Commands.m_82127_("finish").executes(context -> markerAddConvoyFinish((CommandSourceStack) context.getSource()))))
                .then(Commands.m_82127_("attackers").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "attackers")))
                .then(Commands.m_82127_("defenders").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "defenders")))
                .then(Commands.m_82127_("ffa").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "ffa")))
                .then(Commands.m_82127_("spec").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SPECTATOR, "default")))
                .then(Commands.m_82127_("spectator").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SPECTATOR, "default")))
                .then(Commands.m_82127_("shop").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SHOP, "default")))
                .then(Commands.m_82127_("npc").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.NPC, "default"))
                        .then(Commands.m_82129_("preset", StringArgumentType.word())
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.NPC, StringArgumentType.getString(context, "preset")))))
                .then(Commands.m_82127_("objective")
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests(GAME_MODE_ID_SUGGESTIONS)
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.OBJECTIVE, StringArgumentType.getString(context, "kind")))
                                .then(Commands.m_82129_("objective_id", StringArgumentType.word())
                                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                                .executes(context -> markerAddObjectiveZone((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "kind"), StringArgumentType.getString(context, "objective_id"), DoubleArgumentType.getDouble(context, "radius"), 4.0D))
                                                .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                        .executes(context -> markerAddObjectiveZone((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "kind"), StringArgumentType.getString(context, "objective_id"), DoubleArgumentType.getDouble(context, "radius"), DoubleArgumentType.getDouble(context, "height"))))))))
                .then(Commands.m_82127_("bomb")
                        .then(Commands.m_82129_("site", StringArgumentType.word())
                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), 4.0D, 3.0D))
                                .then(Commands.m_82127_("quick")
                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), 4.0D, 3.0D, true))
                                        .then(Commands.m_82129_("quick_radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "quick_radius"), 3.0D, true))
                                                .then(Commands.m_82129_("quick_height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "quick_radius"), DoubleArgumentType.getDouble(context, "quick_height"), true)))))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "radius"), 3.0D))
                                        .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "radius"), DoubleArgumentType.getDouble(context, "height")))))))
                .then(Commands.m_82127_("cover")
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests(COVER_KIND_SUGGESTIONS)
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.COVER, StringArgumentType.getString(context, "kind")))))
                .then(Commands.m_82127_("patrol")
                        .then(Commands.m_82129_("route", StringArgumentType.word())
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PATROL, StringArgumentType.getString(context, "route")))))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("marker", StringArgumentType.word())
                                .suggests(MARKER_SUGGESTIONS)
                                .executes(context -> markerInfo((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "marker")))))
                .then(markerRemovalCommands("remove"));
    }

    /**
     * Builds "marks". The bare command lists active markers, and clearing passes true only with
     * the trailing "confirm" literal.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortMarksCommands() {
        // Brigadier prefers a matching literal over the "map" argument. A snapshot named "show",
        // "hide", "check", "remove" or "clear" therefore cannot be listed through "marks <map>".
        return Commands.m_82127_("marks")
                .requires(source -> source.m_6761_(2))
                .executes(context -> markerListActive((CommandSourceStack) context.getSource()))
                .then(Commands.m_82127_("show")
                        .executes(context -> markerVisibility((CommandSourceStack) context.getSource(), true)))
                .then(Commands.m_82127_("hide")
                        .executes(context -> markerVisibility((CommandSourceStack) context.getSource(), false)))
                .then(Commands.m_82127_("check")
                        .executes(context -> markerValidateActive((CommandSourceStack) context.getSource())))
                .then(markerRemovalCommands("remove"))
                .then(Commands.m_82127_("clear")
                        .executes(context -> markerClear((CommandSourceStack) context.getSource(), false))
                        .then(Commands.m_82127_("confirm")
                                .executes(context -> markerClear((CommandSourceStack) context.getSource(), true))))
                .then(Commands.m_82129_("map", StringArgumentType.word())
                        .suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> markerList((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "map"))));
    }

    /**
     * Shared by "mark remove" and "marks remove" so both paths accept the same syntax.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> markerRemovalCommands(String literalName) {
        // The "bomb" and "nearest" literals take precedence over the free "marker" word. A marker
        // with either name cannot be removed by name here. "nearest" searches 4.0 blocks by
        // default, and its lower bound of 0.25 sits below the 0.5 minimum used when placing zones.
        return Commands.m_82127_(literalName)
                .then(Commands.m_82127_("bomb")
                        .then(Commands.m_82129_("site", StringArgumentType.word())
                                .suggests(BOMB_SITE_SUGGESTIONS)
                                .executes(context -> markerRemoveBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site")))))
                .then(Commands.m_82127_("nearest")
                        .executes(context -> markerRemoveNearest((CommandSourceStack) context.getSource(), 4.0D))
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.25D, 128.0D))
                                .executes(context -> markerRemoveNearest((CommandSourceStack) context.getSource(), DoubleArgumentType.getDouble(context, "radius")))))
                .then(Commands.m_82129_("marker", StringArgumentType.word())
                        .suggests(MARKER_SUGGESTIONS)
                        .executes(context -> markerRemove((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "marker"))));
    }

}
