package com.fenvanex.zero.command;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.metadata.MapWeather;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapClearMode;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Builds Brigadier command trees for map metadata, pasting and clearing; every member is static
 * and nothing here registers the trees.
 */
public final class FenvanexMapCommands {
    /**
     * Suggestion providers rebuild their lists on each request, so new snapshots, modes or
     * deployments appear without re-registering. They only offer completions: typed values outside
     * the list still parse.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);
    private static final SuggestionProvider<CommandSourceStack> GAME_MODE_ID_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(FenvanexDataRegistry.snapshot().modes().keySet().stream(), builder);
    /**
     * Reads the deployment records again on every request, so a deployment that was just created
     * or removed shows up on the next completion.
     */
    private static final SuggestionProvider<CommandSourceStack> DEPLOYMENT_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(MapDeploymentSavedData.get(context.getSource().m_81377_()).records().stream()
                    .map(MapDeploymentRecord::id), builder);

    private static LiteralArgumentBuilder<CommandSourceStack> metadataCommands(String literalName) {
        // The requirement sits on the root literal, so every subcommand inherits it. When the
        // predicate fails, Brigadier neither suggests nor runs any node in this tree.
        return Commands.m_82127_(literalName).requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> metadataInfo(context.getSource(), StringArgumentType.getString(context, "map")))
                        .then(Commands.m_82127_("name")
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "name", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("desc")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "description", "")))
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "description", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("author")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "author", "")))
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "author", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("players")
                                .then(Commands.m_82129_("min", IntegerArgumentType.integer(1, 256))
                                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(1, 256))
                                                .executes(context -> metadataSetPlayers(context.getSource(), StringArgumentType.getString(context, "map"), IntegerArgumentType.getInteger(context, "min"), IntegerArgumentType.getInteger(context, "max"))))))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82127_("list")
                                        .executes(context -> metadataModes(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataModeClear(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(GAME_MODE_ID_SUGGESTIONS)
                                                .executes(context -> metadataModeChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "mode"), true))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                                .executes(context -> metadataModeChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "mode"), false)))))
                        .then(Commands.m_82127_("weight")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 1000000))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "weight", IntegerArgumentType.getInteger(context, "value")))))
                        .then(Commands.m_82127_("cooldown")
                                .then(Commands.m_82129_("matches", IntegerArgumentType.integer(0, 10000))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "cooldown", IntegerArgumentType.getInteger(context, "matches")))))
                        .then(Commands.m_82127_("roundtime")
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0, 120))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "roundtime", IntegerArgumentType.getInteger(context, "minutes")))))
                        .then(Commands.m_82127_("time")
                                .then(Commands.m_82127_("dawn")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 0)))
                                .then(Commands.m_82127_("day")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 1000)))
                                .then(Commands.m_82127_("noon")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 6000)))
                                .then(Commands.m_82127_("night")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 13000)))
                                .then(Commands.m_82127_("midnight")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 18000)))
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 23999))
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), IntegerArgumentType.getInteger(context, "ticks")))))
                        .then(Commands.m_82127_("weather")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.CLEAR)))
                                .then(Commands.m_82127_("rain")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.RAIN)))
                                .then(Commands.m_82127_("thunder")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.THUNDER))))
                        .then(Commands.m_82127_("break")
                                .then(Commands.m_82127_("on")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "break", true)))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "break", false))))
                        .then(Commands.m_82127_("parkour")
                                .then(Commands.m_82127_("on")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "parkour", true)))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "parkour", false))))
                        .then(Commands.m_82127_("enable")
                                .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "enabled", true)))
                        .then(Commands.m_82127_("disable")
                                .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "enabled", false)))
                        .then(Commands.m_82127_("tag")
                                .then(Commands.m_82127_("list")
                                        .executes(context -> metadataTags(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataTagClear(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("tag", StringArgumentType.word())
                                                .executes(context -> metadataTagChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "tag"), true))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("tag", StringArgumentType.word())
                                                .executes(context -> metadataTagChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "tag"), false)))))
                        .then(Commands.m_82127_("check")
                                .executes(context -> metadataCheck(context.getSource(), StringArgumentType.getString(context, "map")))));
    }

    /**
     * Returns an "id" argument with no requirement of its own, so any gate must come from the node
     * it is attached under. Entering only the id pastes with here=true and EXACT, and "point"
     * switches to here=false. Under "as", the deployment id is read from the parsed input, so
     * those literals are written inline. shortPasteMode fixes its deployment id when the tree is
     * built and cannot read it from the command. "as <deployment> point" always uses EXACT, and
     * that branch has no point form for merge or safe.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> shortPasteMapArgument() {
        return Commands.m_82129_("id", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), null, true, MapPlacementMode.EXACT))
                .then(shortPasteMode("exact", MapPlacementMode.EXACT, true, null))
                .then(shortPasteMode("merge", MapPlacementMode.MERGE, true, null))
                .then(shortPasteMode("safe", MapPlacementMode.SAFE, true, null))
                .then(Commands.m_82127_("point")
                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), null, false, MapPlacementMode.EXACT))
                        .then(shortPasteMode("exact", MapPlacementMode.EXACT, false, null))
                        .then(shortPasteMode("merge", MapPlacementMode.MERGE, false, null))
                        .then(shortPasteMode("safe", MapPlacementMode.SAFE, false, null)))
                .then(Commands.m_82127_("as")
                        .then(Commands.m_82129_("deployment", StringArgumentType.word())
                                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.EXACT))
                                .then(Commands.m_82127_("exact")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.EXACT)))
                                .then(Commands.m_82127_("merge")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.MERGE)))
                                .then(Commands.m_82127_("safe")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.SAFE)))
                                .then(Commands.m_82127_("point")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), false, MapPlacementMode.EXACT)))));
    }

    /**
     * The deployment id is captured when the node is built, not parsed from the command, and every
     * call here passes null. The lambda reads the argument named "id", so this node only works
     * beneath an argument with that name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortPasteMode(String name, MapPlacementMode mode, boolean here, String deploymentId) {
        return Commands.m_82127_(name)
                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), deploymentId, here, mode));
    }

    /**
     * Clearing takes two steps: without "confirm" the handler gets false, and with it true.
     * Omitting the mode means ALL. The "confirm", "blocks" and "entities" literals sit beside the
     * deployment word argument, and a matching literal is tried first. A deployment with one of
     * those names therefore cannot be cleared through this tree: its name is taken as the
     * selection form.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortClearCommands() {
        // Gated on the root like the metadata tree, so the selection and per-deployment forms
        // share one requirement.
        return Commands.m_82127_("clear").requires(source -> source.m_6761_(2))
                .executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, false))
                .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, true)))
                .then(Commands.m_82127_("blocks")
                        .executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, true))))
                .then(Commands.m_82127_("entities")
                        .executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, true))))
                .then(Commands.m_82129_("deployment", StringArgumentType.word()).suggests(DEPLOYMENT_SUGGESTIONS)
                        .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ALL, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ALL, true)))
                        .then(Commands.m_82127_("blocks")
                                .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.BLOCKS, false))
                                .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.BLOCKS, true))))
                        .then(Commands.m_82127_("entities")
                                .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ENTITIES, false))
                                .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ENTITIES, true)))));
    }

}
