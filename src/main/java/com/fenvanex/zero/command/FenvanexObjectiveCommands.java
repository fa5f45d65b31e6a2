/*
 * Implements the "objective" command tree for inspecting and editing capture zones in the current
 * match. The read-only subcommands fetch an ObjectiveSnapshot or a single zone view from
 * ObjectiveManager and format it for chat. show, hide, reset and remove sit behind a level 2
 * permission check. remove edits the markers of the player's active map editor session through
 * MapMarkerStore, then asks ObjectiveManager to reload that map's markers so the running match
 * sees the change. Tab completion comes from the data registry's mode keys and the live snapshot's
 * zone ids.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.objective.ObjectiveCheckResult;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.objective.ObjectiveSnapshot;
import com.fenvanex.zero.objective.ObjectiveVisualizationManager;
import com.fenvanex.zero.objective.ObjectiveZoneDefinition;
import com.fenvanex.zero.objective.ObjectiveZoneState;
import com.fenvanex.zero.objective.ObjectiveZoneView;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexObjectiveCommands {

    /**
     * The pattern has no fraction digits, so a progress of 0.456 becomes 45.6 and prints as "46".
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0");

    /**
     * Suggests the keys of the registry's mode map, recomputed on every suggestion request.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    FenvanexDataRegistry.snapshot().modes().keySet().stream(),
                    builder
            );

    /**
     * Built from the live snapshot for the source's server, so only zones of the current match are
     * offered, listed by objectiveId.
     */
    private static final SuggestionProvider<CommandSourceStack> ZONE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    ObjectiveManager.get()
                            .snapshot(context.getSource().m_81377_())
                            .zones()
                            .stream()
                            .map(view -> view.definition().objectiveId()),
                    builder
            );

    private FenvanexObjectiveCommands() {
    }

    /**
     * "check" with no argument passes an empty mode string, leaving ObjectiveManager to decide
     * what that means. The show, hide, reset and remove branches are hidden from and refused to
     * sources that fail the level 2 permission check.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("objective")
                .executes(context -> status(context.getSource()))

                .then(Commands.m_82127_("list")
                        .executes(context -> list(context.getSource())))

                .then(Commands.m_82127_("check")
                        .executes(context -> check(context.getSource(), ""))
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests(MODE_SUGGESTIONS)
                                .executes(context -> check(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mode")
                                ))))

                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("zone", StringArgumentType.word())
                                .suggests(ZONE_SUGGESTIONS)
                                .executes(context -> info(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "zone")
                                ))))

                .then(Commands.m_82127_("show")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> visibility(context.getSource(), true)))

                .then(Commands.m_82127_("hide")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> visibility(context.getSource(), false)))

                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> reset(context.getSource())))

                .then(Commands.m_82127_("remove")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("zone", StringArgumentType.word())
                                .executes(context -> remove(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "zone")
                                ))));
    }

    /**
     * A snapshot with a null matchId means there is no match session; this is the only failure
     * case and it returns 0.
     */
    private static int status(CommandSourceStack source) {
        ObjectiveSnapshot snapshot = ObjectiveManager.get().snapshot(source.m_81377_());

        if (snapshot.matchId() == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }

        send(source, "§6§lObjective Engine §8| §fрежим: §e" + snapshot.modeId());
        send(source,
                "§fАрена: §e" + snapshot.arenaId()
                        + " §8| §fкарта: §e" + snapshot.mapId()
                        + " §8| §fзон: §e" + snapshot.zones().size());

        // A mode with no zones is still a success: the header lines are printed and the method
        // returns 1.
        if (snapshot.zones().isEmpty()) {
            send(source, "§7Активных objective zone markers для этого режима нет");
            return 1;
        }

        // Zones are sorted by objectiveId so repeated listings appear in the same order.
        snapshot.zones()
                .stream()
                .sorted(Comparator.comparing(view -> view.definition().objectiveId()))
                .forEach(view -> send(source, compact(view)));

        return 1;
    }

    /**
     * "list" is an alias that produces exactly the same output as the bare command.
     */
    private static int list(CommandSourceStack source) {
        return status(source);
    }

    /**
     * rawId is passed to ObjectiveManager unchanged, so any normalisation of the lookup happens
     * there. The unknown id is echoed back in the error.
     */
    private static int info(CommandSourceStack source, String rawId) {
        ObjectiveZoneView view = ObjectiveManager.get().zone(source.m_81377_(), rawId).orElse(null);

        if (view == null) {
            sendError(source, "Objective zone не найдена: " + rawId);
            return 0;
        }

        ObjectiveZoneDefinition zone = view.definition();
        ObjectiveZoneState state = view.state();

        send(source, "§6§lТочка §e" + zone.displayName() + " §8(§7" + zone.objectiveId() + "§8)");
        send(source,
                "§fMarker: §e" + zone.markerId()
                        + " §8| §fshape: §e" + zone.shape().id()
                        + " §8| §fradius: §e" + zone.radius()
                        + " §8| §fheight: §e" + zone.height());
        // An empty modes list is shown as "all", meaning the zone is not limited to particular
        // modes.
        send(source,
                "§fModes: §e" + (zone.modes().isEmpty() ? "all" : String.join(", ", zone.modes())));
        send(source,
                "§fOwner: " + state.owner().chatColor() + state.owner().displayName()
                        + " §8| §fAttacker: " + state.attacker().chatColor() + state.attacker().displayName());
        // progress is a fraction that is scaled by 100 before formatting, and red and blue inside
        // counts are printed side by side.
        send(source,
                "§fPhase: §e" + state.phase().id()
                        + " §8| §fprogress: §e" + PERCENT.format(view.progress() * 100.0D) + "%"
                        + " §8| §cR " + state.redInside()
                        + " §8/ §9B " + state.blueInside());
        // Capture and neutralise durations are stored in ticks and shown in seconds.
        send(source,
                "§fCapture: §e" + ticks(zone.captureTicks())
                        + " §8| §fNeutralize: §e" + ticks(zone.neutralizeTicks()));

        return 1;
    }

    /**
     * All errors, then all warnings, are printed before validity is decided. The summary line and
     * return value of 1 depend only on result.valid().
     */
    private static int check(CommandSourceStack source, String mode) {
        ObjectiveCheckResult result =
                ObjectiveManager.get().check(source.m_81377_(), mode);

        send(source,
                "§6§lObjective check §8| §fзон: §e" + result.zoneCount());

        for (String error : result.errors()) {
            send(source, "§c- §f" + error);
        }

        for (String warning : result.warnings()) {
            send(source, "§e- §f" + warning);
        }

        if (!result.valid()) {
            return 0;
        }

        send(source, "§aПроверка objective zones пройдена");
        return 1;
    }

    /**
     * The player lookup can throw CommandSyntaxException, so a non-player source fails before any
     * visibility flag changes. The flag is stored per player id in ObjectiveVisualizationManager.
     */
    private static int visibility(CommandSourceStack source, boolean visible)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        ObjectiveVisualizationManager.set(player.m_20148_(), visible);

        send(source, visible
                ? "§aВизуализация objective zones включена"
                : "§eВизуализация objective zones выключена");

        return 1;
    }

    /**
     * Always reports success; the reset itself is left entirely to ObjectiveManager for the
     * source's server.
     */
    private static int reset(CommandSourceStack source) {
        ObjectiveManager.get().reset(source.m_81377_());

        send(source, "§eСостояние objective zones текущего матча сброшено");
        return 1;
    }

    /**
     * Works on the map chosen in the player's editor session rather than the running match, so a
     * session must exist first.
     */
    private static int remove(CommandSourceStack source, String rawId)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        MapMarkerEditorSession editor =
                MapMarkerEditorManager.get(player.m_20148_()).orElse(null);

        if (editor == null) {
            sendError(source, "Сначала выберите карту для редактирования через /lz edit <map>");
            return 0;
        }

        // The token is normalised so it can be compared with stored marker ids and with
        // objectiveId properties normalised the same way.
        String id = MapMarkerStore.normalizeToken(rawId);

        // Keeps only OBJECTIVE markers whose id equals the token, or whose normalised objectiveId
        // property does, so one argument can name a marker either way.
        List<MapMarker> matches = MapMarkerStore.list(editor.mapId())
                .stream()
                .filter(marker -> marker.markerType().orElse(null) == MapMarkerType.OBJECTIVE)
                .filter(marker ->
                        marker.id().equals(id)
                                || MapMarkerStore.normalizeToken(
                                marker.safeProperties().get("objectiveId")
                        ).equals(id)
                )
                .toList();

        if (matches.isEmpty()) {
            sendError(source, "Objective marker не найден: " + id);
            return 0;
        }

        // Several markers can share an objectiveId, so an ambiguous match is refused rather than
        // deleting an arbitrary one; passing a marker id narrows it to that marker unless another
        // marker's objectiveId normalises to the same token.
        if (matches.size() > 1) {
            sendError(source,
                    "Найдено несколько точек с objectiveId "
                            + id
                            + "; укажите marker ID");
            return 0;
        }

        try {
            MapMarker marker = matches.get(0);

            // A false return from the store is reported as a failure, and the map is not reloaded.
            if (!MapMarkerStore.remove(editor.mapId(), marker.id())) {
                sendError(source, "Не удалось удалить marker " + marker.id());
                return 0;
            }

            // Reloading only after a successful removal keeps the live objective zones in line
            // with the stored markers.
            ObjectiveManager.get().reloadMapMarkers(
                    source.m_81377_(),
                    editor.mapId()
            );

            send(source, "§eObjective marker удалён: §f" + marker.id());
            return 1;

        } catch (IOException exception) {
            sendError(source, "Не удалось сохранить markers.json: " + safe(exception));
            return 0;
        }
    }

    /**
     * The one-line form shows the owner's commandName where the detailed view uses displayName,
     * and red and blue counts are joined as "R:B".
     */
    private static String compact(ObjectiveZoneView view) {
        ObjectiveZoneState state = view.state();

        return "§8• §e"
                + view.definition().displayName()
                + " §8| §7"
                + state.phase().id()
                + " §8| §fowner: "
                + state.owner().chatColor()
                + state.owner().commandName()
                + " §8| §f"
                + PERCENT.format(view.progress() * 100.0D)
                + "% §8| §c" + state.redInside()
                + "§8:§9" + state.blueInside();
    }

    /**
     * Uses 20 ticks per second, so 100 ticks prints as "5.0 сек."; Locale.ROOT keeps the dot as
     * the decimal separator.
     */
    private static String ticks(int ticks) {
        return String.format(Locale.ROOT, "%.1f сек.", ticks / 20.0D);
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the error line is
     * never printed with "null".
     */
    private static String safe(Throwable throwable) {
        return throwable.getMessage() == null
                ? throwable.getClass().getSimpleName()
                : throwable.getMessage();
    }

    /**
     * Normal replies go through LocalizedText in the same way as the mode commands.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Errors carry the same "FenvanexZERO: " prefix as the other command class.
     */
    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
