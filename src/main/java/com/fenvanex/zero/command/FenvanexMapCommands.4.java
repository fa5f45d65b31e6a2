package com.fenvanex.zero.command;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapClearMode;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/*
 * Builds the "map" command tree: selection, anchors, snapshots, deployments,
 * clearing, background tasks and markers.
 */
public final class FenvanexMapCommands {
	/**
	 * Offered snapshot ids are read from MapSnapshotStore on every suggestion request, so a newly
	 * saved snapshot shows up at once. Suggestions are only hints: a word() argument still accepts
	 * any id, so each handler must cope with an unknown one.
	 */
	private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS =
		(context, builder) -> SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);

	/**
	 * Objective kinds are offered from the mode keys of the current FenvanexDataRegistry snapshot,
	 * looked up per request rather than cached here. A kind outside that key set still parses.
	 */
	private static final SuggestionProvider<CommandSourceStack> GAME_MODE_ID_SUGGESTIONS =
		(context, builder) -> SharedSuggestionProvider.m_82981_(
			FenvanexDataRegistry.snapshot().modes().keySet().stream(),
			builder
		);

	/**
	 * Deployment ids come from the saved data looked up from the command source on each request.
	 * An empty record list just offers nothing; it does not block typing an id.
	 */
	private static final SuggestionProvider<CommandSourceStack> DEPLOYMENT_SUGGESTIONS =
		(context, builder) -> SharedSuggestionProvider.m_82981_(
			MapDeploymentSavedData.get(context.getSource().m_81377_()).records().stream().map(
				MapDeploymentRecord::id
			),
			builder
		);

	/**
	 * A fixed hint list only. Any other single-word group name is still passed to markerAdd
	 * unchanged.
	 */
	private static final SuggestionProvider<CommandSourceStack> SPAWN_GROUP_SUGGESTIONS =
		(context, builder) -> SharedSuggestionProvider.m_82970_(List.of("red", "blue", "ffa"), builder);

	/**
	 * A fixed hint list of cover kinds. Like spawn groups, an unlisted word is accepted and passed
	 * through as the marker's kind.
	 */
	private static final SuggestionProvider<CommandSourceStack> COVER_KIND_SUGGESTIONS =
		(context, builder) -> SharedSuggestionProvider.m_82970_(
			List.of("low", "high", "left", "right", "sniper", "retreat"),
			builder
		);

	/**
	 * Root of the "map" tree. Destructive paths follow one pattern: the bare form passes false,
	 * and a trailing "confirm" literal passes true for the same arguments. "map selection clear"
	 * and "map clear selection" are different commands: the first goes to selectionClear, the
	 * second to clearSelection with a MapClearMode. The bare forms of "clear selection" and "clear
	 * deployed" use ALL, while "blocks" or "entities" narrow it.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> create() {
		// The check with 2 sits on the root literal, so Brigadier hides and rejects every
		// subcommand for a source that fails it. No child repeats the check.
		return Commands.m_82127_("map")
			.requires(source -> source.m_6761_(2))
			.then(Commands.m_82127_("wand")
				.executes(context -> giveWand(context.getSource())))
			.then(Commands.m_82127_("pos1")
				.executes(context -> setPoint(context.getSource(), true)))
			.then(Commands.m_82127_("pos2")
				.executes(context -> setPoint(context.getSource(), false)))
			.then(Commands.m_82127_("selection")
				.then(Commands.m_82127_("info")
					.executes(context -> selectionInfo(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> selectionClear(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> outline(context.getSource(), true)))
				.then(Commands.m_82127_("hide")
					.executes(context -> outline(context.getSource(), false))))
			.then(Commands.m_82127_("anchor")
				.then(Commands.m_82127_("set")
					.executes(context -> anchorSet(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> anchorShow(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> anchorClear(context.getSource()))))
			.then(Commands.m_82127_("pastepoint")
				.then(Commands.m_82127_("set")
					.executes(context -> pastePointSet(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> pastePointShow(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> pastePointClear(context.getSource()))))
			.then(markerCommands())
			.then(metadataCommands("config"))
			.then(Commands.m_82127_("save")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.executes(context -> save(
						context.getSource(),
						StringArgumentType.getString(context, "id"),
						false
					))
					.then(Commands.m_82127_("confirm")
						.executes(context -> save(
							context.getSource(),
							StringArgumentType.getString(context, "id"),
							true
						)))))
			.then(Commands.m_82127_("generate")
				.then(generateMapArgument()))
			.then(Commands.m_82127_("restore")
				.then(Commands.m_82129_("deployment", StringArgumentType.word())
					.suggests(DEPLOYMENT_SUGGESTIONS)
					.executes(context -> restoreDeployment(
						context.getSource(),
						StringArgumentType.getString(context, "deployment")
					))))
			.then(Commands.m_82127_("clear")
				.then(Commands.m_82127_("selection")
					.executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, false))
					.then(Commands.m_82127_("confirm")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, true)))
					.then(Commands.m_82127_("blocks")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, false))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearSelection(
								context.getSource(),
								MapClearMode.BLOCKS,
								true
							))))
					.then(Commands.m_82127_("entities")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, false))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearSelection(
								context.getSource(),
								MapClearMode.ENTITIES,
								true
							)))))
				.then(Commands.m_82127_("deployed")
					.then(Commands.m_82129_("deployment", StringArgumentType.word())
						.suggests(DEPLOYMENT_SUGGESTIONS)
						.executes(context -> clearDeployment(
							context.getSource(),
							StringArgumentType.getString(context, "deployment"),
							MapClearMode.ALL,
							false
						))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.ALL,
								true
							)))
						.then(Commands.m_82127_("blocks")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.BLOCKS,
								false
							))
							.then(Commands.m_82127_("confirm")
								.executes(context -> clearDeployment(
									context.getSource(),
									StringArgumentType.getString(context, "deployment"),
									MapClearMode.BLOCKS,
									true
								))))
						.then(Commands.m_82127_("entities")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.ENTITIES,
								false
							))
							.then(Commands.m_82127_("confirm")
								.executes(context -> clearDeployment(
									context.getSource(),
									StringArgumentType.getString(context, "deployment"),
									MapClearMode.ENTITIES,
									true
								)))))))
			.then(Commands.m_82127_("deployments")
				.then(Commands.m_82127_("list")
					.executes(context -> deploymentList(context.getSource())))
				.then(Commands.m_82127_("info")
					.then(Commands.m_82129_("deployment", StringArgumentType.word())
						.suggests(DEPLOYMENT_SUGGESTIONS)
						.executes(context -> deploymentInfo(
							context.getSource(),
							StringArgumentType.getString(context, "deployment")
						)))))
			.then(Commands.m_82127_("list")
				.executes(context -> list(context.getSource())))
			.then(Commands.m_82127_("info")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> info(
						context.getSource(),
						StringArgumentType.getString(context, "id")
					))))
			.then(Commands.m_82127_("validate")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> validate(
						context.getSource(),
						StringArgumentType.getString(context, "id")
					))))
			.then(Commands.m_82127_("delete")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> delete(
						context.getSource(),
						StringArgumentType.getString(context, "id"),
						false
					))
					.then(Commands.m_82127_("confirm")
						.executes(context -> delete(
							context.getSource(),
							StringArgumentType.getString(context, "id"),
							true
						)))))
			.then(Commands.m_82127_("task")
				.then(Commands.m_82127_("status")
					.executes(context -> taskStatus(context.getSource())))
				.then(Commands.m_82127_("pause")
					.executes(context -> taskPause(context.getSource())))
				.then(Commands.m_82127_("resume")
					.executes(context -> taskResume(context.getSource())))
				.then(Commands.m_82127_("cancel")
					.executes(context -> taskCancel(context.getSource()))));
	}

	/**
	 * Marker subtree. Spectator, shop and a bare npc pass "default" as their string. "list" and
	 * "validate" without a map go to separate handlers from the ones that take a map id. An
	 * objective with only a kind adds a plain OBJECTIVE marker. Once an objective_id is given, a
	 * radius is also required, because the id node has no executes of its own. Radius ranges over
	 * 0.5–128 and height over 1–64 everywhere here, and Brigadier rejects values outside those
	 * bounds before any handler runs. Defaults differ by type: an objective zone uses height 4.0,
	 * and a bomb site uses radius 4.0 and height 3.0. For example, "bomb A 6" becomes radius 6.0
	 * with height 3.0. The "quick" branch uses the overload with a trailing true, with the same
	 * defaults and bounds.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> markerCommands() {
		// Under "edit", the literals "info" and "clear" are siblings of the "map" word argument.
		// Brigadier takes a matching literal first, so a snapshot whose id is exactly "info" or
		// "clear" cannot be chosen through this path.
		return Commands.m_82127_("marker")
			.then(Commands.m_82127_("edit")
				.then(Commands.m_82127_("info")
					.executes(context -> markerEditInfo(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> markerEditClear(context.getSource())))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerEditAuto(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))
					.then(Commands.m_82127_("selection")
						.executes(context -> markerEditSelection(
							context.getSource(),
							StringArgumentType.getString(context, "map")
						)))
					.then(Commands.m_82127_("deployment")
						.then(Commands.m_82129_("deployment", StringArgumentType.word())
							.suggests(DEPLOYMENT_SUGGESTIONS)
							.executes(context -> markerEditDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "map"),
								StringArgumentType.getString(context, "deployment")
							))))))
			.then(Commands.m_82127_("add")
				.then(Commands.m_82127_("spawn")
					.then(Commands.m_82129_("group", StringArgumentType.word())
						.suggests(SPAWN_GROUP_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.PLAYER_SPAWN,
							StringArgumentType.getString(context, "group")
						))))
				.then(Commands.m_82127_("spectator")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.SPECTATOR,
						"default"
					)))
				.then(Commands.m_82127_("shop")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.SHOP,
						"default"
					)))
				.then(Commands.m_82127_("npc")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.NPC,
						"default"
					))
					.then(Commands.m_82129_("preset", StringArgumentType.word())
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.NPC,
							StringArgumentType.getString(context, "preset")
						))))
				.then(Commands.m_82127_("objective")
					.then(Commands.m_82129_("kind", StringArgumentType.word())
						.suggests(GAME_MODE_ID_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.OBJECTIVE,
							StringArgumentType.getString(context, "kind")
						))
						.then(Commands.m_82129_("objective_id", StringArgumentType.word())
							.then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
								.executes(context -> markerAddObjectiveZone(
									context.getSource(),
									StringArgumentType.getString(context, "kind"),
									StringArgumentType.getString(context, "objective_id"),
									DoubleArgumentType.getDouble(context, "radius"),
									4.0D
								))
								.then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
									.executes(context -> markerAddObjectiveZone(
										context.getSource(),
										StringArgumentType.getString(context, "kind"),
										StringArgumentType.getString(context, "objective_id"),
										DoubleArgumentType.getDouble(context, "radius"),
										DoubleArgumentType.getDouble(context, "height")
									)))))))
				.then(Commands.m_82127_("bomb")
					.then(Commands.m_82129_("site", StringArgumentType.word())
						.executes(context -> markerAddBombSite(
							context.getSource(),
							StringArgumentType.getString(context, "site"),
							4.0D,
							3.0D
						))
						.then(Commands.m_82127_("quick")
							.executes(context -> markerAddBombSite(
								context.getSource(),
								StringArgumentType.getString(context, "site"),
								4.0D,
								3.0D,
								true
							))
							.then(Commands.m_82129_("quick_radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
								.executes(context -> markerAddBombSite(
									context.getSource(),
									StringArgumentType.getString(context, "site"),
									DoubleArgumentType.getDouble(context, "quick_radius"),
									3.0D,
									true
								))
								.then(Commands.m_82129_("quick_height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
									.executes(context -> markerAddBombSite(
										context.getSource(),
										StringArgumentType.getString(context, "site"),
										DoubleArgumentType.getDouble(context, "quick_radius"),
										DoubleArgumentType.getDouble(context, "quick_height"),
										true
									)))))
						.then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
							.executes(context -> markerAddBombSite(
								context.getSource(),
								StringArgumentType.getString(context, "site"),
								DoubleArgumentType.getDouble(context, "radius"),
								3.0D
							))
							.then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
								.executes(context -> markerAddBombSite(
									context.getSource(),
									StringArgumentType.getString(context, "site"),
									DoubleArgumentType.getDouble(context, "radius"),
									DoubleArgumentType.getDouble(context, "height")
								))))))
				.then(Commands.m_82127_("cover")
					.then(Commands.m_82129_("kind", StringArgumentType.word())
						.suggests(COVER_KIND_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.COVER,
							StringArgumentType.getString(context, "kind")
						))))
				.then(Commands.m_82127_("patrol")
					.then(Commands.m_82129_("route", StringArgumentType.word())
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.PATROL,
							StringArgumentType.getString(context, "route")
						)))))
			.then(Commands.m_82127_("list")
				.executes(context -> markerListActive(context.getSource()))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerList(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))))
			.then(Commands.m_82127_("info")
				.then(Commands.m_82129_("marker", StringArgumentType.word())
					.suggests(MARKER_SUGGESTIONS)
					.executes(context -> markerInfo(
						context.getSource(),
						StringArgumentType.getString(context, "marker")
					))))
			.then(markerRemovalCommands("remove"))
			.then(Commands.m_82127_("clear")
				.executes(context -> markerClear(context.getSource(), false))
				.then(Commands.m_82127_("confirm")
					.executes(context -> markerClear(context.getSource(), true))))
			.then(Commands.m_82127_("show")
				.executes(context -> markerVisibility(context.getSource(), true)))
			.then(Commands.m_82127_("hide")
				.executes(context -> markerVisibility(context.getSource(), false)))
			.then(Commands.m_82127_("validate")
				.executes(context -> markerValidateActive(context.getSource()))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerValidate(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))));
	}

}
