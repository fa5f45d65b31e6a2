package com.fenvanex.zero.command;

import com.fenvanex.zero.data.DataCategory;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Builds two separate command trees: a long-named root with an "lz0" alias that redirects to it,
 * and a short root built on FenvanexMapCommands.createShortRoot(). The two trees share no nodes, so
 * a subcommand added to one must also be added to the other.
 */
public final class FenvanexZeroCommands {

    private static final int ISSUE_DISPLAY_LIMIT = 20;
    /**
     * Formatting an Instant needs a zone. Without withZone the year and hour fields cannot be
     * resolved and formatting fails. The zone is read once, when the class loads. HH is a 24-hour
     * clock, so 3 pm prints as 15.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    // Suggests the directory name of every data category.
    private static final SuggestionProvider<CommandSourceStack> DATA_CATEGORY_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(DataCategory.values())
                    .map(DataCategory::directoryName), builder);

    /**
     * Registers every Fenvanex Zero command on the dispatcher. The order below matters because the
     * alias needs the built root node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The returned node is the target of the "lz0" redirect, so it must be registered before
        // the alias.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(createRoot("lozariszero"));
        // The alias has no children of its own; everything after "lz0" is parsed as if it followed
        // "lozariszero". A bare "lz0" therefore behaves like a bare "lozariszero".
        dispatcher.register(Commands.m_82127_("lz0").redirect(root));
        // This tree repeats createRoot by hand rather than redirecting to it, and it differs in
        // three ways. A bare command runs help. The map subtree comes from createShortRoot instead
        // of FenvanexMapCommands.create(). The data check is spelled "check", where the long root
        // uses "validate"; both run dataValidate.
        LiteralArgumentBuilder<CommandSourceStack> shortRoot = FenvanexMapCommands.createShortRoot()
                .executes(context -> help(context.getSource()))
                .then(helpCommands())
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("version").executes(context -> version(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> limits(context.getSource())))
                .then(Commands.m_82127_("modules").executes(context -> modules(context.getSource())))
                .then(Commands.m_82127_("integrations").executes(context -> integrations(context.getSource())))
                .then(FenvanexDoctorCommands.create())
                .then(FenvanexArenaCommands.create())
                .then(FenvanexArenaCommands.createListAlias())
                .then(FenvanexTeamCommands.createTeam())
                .then(FenvanexTeamCommands.createScore())
                .then(FenvanexSpawnCommands.create())
                .then(FenvanexCombatCommands.create())
                .then(FenvanexCombatCommands.createStatsAlias())
                .then(FenvanexModeCommands.create())
                .then(FenvanexObjectiveCommands.create())
                .then(FenvanexDominationCommands.create())
                .then(FenvanexConvoyCommands.create())
                .then(FenvanexRoundCommands.create())
                .then(FenvanexEquipmentCommands.create())
                .then(FenvanexEconomyCommands.create())
                .then(FenvanexBuyCommands.create())
                .then(FenvanexArsenalCommands.create())
                .then(FenvanexBombCommands.create())
                .then(FenvanexClassCommands.create())
                .then(FenvanexReadyCommands.create())
                .then(FenvanexRotationCommands.create())
                .then(FenvanexFlowCommands.create())
                .then(Commands.m_82127_("data")
                        .then(Commands.m_82127_("status").executes(context -> dataStatus(context.getSource())))
                        .then(Commands.m_82127_("path").executes(context -> dataPath(context.getSource())))
                        .then(Commands.m_82127_("check").executes(context -> dataValidate(context.getSource())))
                        .then(Commands.m_82127_("issues").executes(context -> dataIssues(context.getSource())))
                        .then(Commands.m_82127_("list")
                                .then(Commands.m_82129_("category", StringArgumentType.word())
                                        .suggests(DATA_CATEGORY_SUGGESTIONS)
                                        .executes(context -> dataList(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "category")))))
                        .then(Commands.m_82127_("reload")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> dataReload(context.getSource()))))
                .then(FenvanexMatchCommands.create());
        // Registered last. Within this class, "data reload" is the only branch given a requires
        // check, and it is guarded the same way in both trees.
        dispatcher.register(shortRoot);
    }

    /**
     * Builds the full tree under the given name. The only caller passes "lozariszero". Every node
     * is created fresh per call, so the result can be registered without sharing nodes with the
     * short root. The category argument uses StringArgumentType.word(), so any single word is
     * accepted. DATA_CATEGORY_SUGGESTIONS only offers hints, and dataList still receives names
     * that match no category.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> createRoot(String name) {
        return Commands.m_82127_(name)
                .then(helpCommands())
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("version").executes(context -> version(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> limits(context.getSource())))
                .then(Commands.m_82127_("modules").executes(context -> modules(context.getSource())))
                .then(Commands.m_82127_("integrations").executes(context -> integrations(context.getSource())))
                .then(FenvanexDoctorCommands.create())
                .then(FenvanexMapCommands.create())
                .then(FenvanexArenaCommands.create())
                .then(FenvanexArenaCommands.createListAlias())
                .then(FenvanexTeamCommands.createTeam())
                .then(FenvanexTeamCommands.createScore())
                .then(FenvanexSpawnCommands.create())
                .then(FenvanexCombatCommands.create())
                .then(FenvanexCombatCommands.createStatsAlias())
                .then(FenvanexModeCommands.create())
                .then(FenvanexObjectiveCommands.create())
                .then(FenvanexDominationCommands.create())
                .then(FenvanexConvoyCommands.create())
                .then(FenvanexRoundCommands.create())
                .then(FenvanexEquipmentCommands.create())
                .then(FenvanexEconomyCommands.create())
                .then(FenvanexBuyCommands.create())
                .then(FenvanexArsenalCommands.create())
                .then(FenvanexBombCommands.create())
                .then(FenvanexClassCommands.create())
                .then(FenvanexReadyCommands.create())
                .then(FenvanexRotationCommands.create())
                .then(FenvanexFlowCommands.create())
                .then(Commands.m_82127_("data")
                        .then(Commands.m_82127_("status").executes(context -> dataStatus(context.getSource())))
                        .then(Commands.m_82127_("path").executes(context -> dataPath(context.getSource())))
                        .then(Commands.m_82127_("validate").executes(context -> dataValidate(context.getSource())))
                        .then(Commands.m_82127_("issues").executes(context -> dataIssues(context.getSource())))
                        .then(Commands.m_82127_("list")
                                .then(Commands.m_82129_("category", StringArgumentType.word())
                                        .suggests(DATA_CATEGORY_SUGGESTIONS)
                                        .executes(context -> dataList(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "category")))))
                        .then(Commands.m_82127_("reload")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> dataReload(context.getSource()))))
                .then(FenvanexMatchCommands.create());
    }

    /**
     * Returns a new builder on each call, so each root gets its own help subtree. Two topics are
     * aliases: "teams" shows the same text as "team", and "stats" shows the same text as "combat".
     * A topic added here appears under both roots at once, unlike the subcommands listed in
     * register and createRoot.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> helpCommands() {
        return Commands.m_82127_("help")
                .executes(context -> help(context.getSource()))
                .then(Commands.m_82127_("map").executes(context -> helpMap(context.getSource())))
                .then(Commands.m_82127_("markers").executes(context -> helpMarkers(context.getSource())))
                .then(Commands.m_82127_("config").executes(context -> helpConfig(context.getSource())))
                .then(Commands.m_82127_("arena").executes(context -> helpArena(context.getSource())))
                .then(Commands.m_82127_("match").executes(context -> helpMatch(context.getSource())))
                .then(Commands.m_82127_("team").executes(context -> helpTeam(context.getSource())))
                .then(Commands.m_82127_("teams").executes(context -> helpTeam(context.getSource())))
                .then(Commands.m_82127_("spawn").executes(context -> helpSpawn(context.getSource())))
                .then(Commands.m_82127_("combat").executes(context -> helpCombat(context.getSource())))
                .then(Commands.m_82127_("mode").executes(context -> helpMode(context.getSource())))
                .then(Commands.m_82127_("objective").executes(context -> helpObjective(context.getSource())))
                .then(Commands.m_82127_("domination").executes(context -> helpDomination(context.getSource())))
                .then(Commands.m_82127_("convoy").executes(context -> helpConvoy(context.getSource())))
                .then(Commands.m_82127_("round").executes(context -> helpRound(context.getSource())))
                .then(Commands.m_82127_("economy").executes(context -> helpEconomy(context.getSource())))
                .then(Commands.m_82127_("arsenal").executes(context -> helpArsenal(context.getSource())))
                .then(Commands.m_82127_("buy").executes(context -> helpBuy(context.getSource())))
                .then(Commands.m_82127_("bomb").executes(context -> helpBomb(context.getSource())))
                .then(Commands.m_82127_("hud").executes(context -> helpHud(context.getSource())))
                .then(Commands.m_82127_("class").executes(context -> helpClass(context.getSource())))
                .then(Commands.m_82127_("ready").executes(context -> helpReady(context.getSource())))
                .then(Commands.m_82127_("rotation").executes(context -> helpRotation(context.getSource())))
                .then(Commands.m_82127_("flow").executes(context -> helpFlow(context.getSource())))
                .then(Commands.m_82127_("stats").executes(context -> helpCombat(context.getSource())))
                .then(Commands.m_82127_("tasks").executes(context -> helpTasks(context.getSource())))
                .then(Commands.m_82127_("system").executes(context -> helpSystem(context.getSource())))
                .then(Commands.m_82127_("doctor").executes(context -> helpDoctor(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> helpLimits(context.getSource())));
    }

}
