/*
 * Registers the "convoy" command tree and turns each subcommand into a call on ConvoyManager,
 * ConvoyClassRegistry, ConvoyClassManager or MatchManager, then renders the outcome as chat lines.
 * Action subcommands pass a MatchActionResult through result, which maps success to 1 and failure
 * to 0 with an error line. Read-only views such as status, route status, class status, check,
 * performance and diagnose build several lines through send. The class keeps no fields; every
 * value it shows is read fresh from the manager singletons reached through get() on each
 * invocation.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyCaptureState;
import com.fenvanex.zero.mode.convoy.ConvoyDiagnosticReport;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyFlowState;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoyReliabilityState;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassDefinition;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassPerformanceState;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassRegistry;
import com.fenvanex.zero.mode.convoy.create.CreateTrainBridge;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteDefinition;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteMath;
import com.fenvanex.zero.playerclass.ClassLoadReport;
import com.fenvanex.zero.playerclass.ClassValidationIssue;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Holder of static command handlers only; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class FenvanexConvoyCommands {

    /**
     * Builds the whole literal tree; nothing here runs a handler until the dispatcher executes a
     * node. Bare "convoy" and "convoy status" both reach status, and bare "class" reaches
     * convoyClassStatus. Optional arguments fall back to fixed defaults: radius 6.0 within
     * 2.0–32.0 for bind and core set, speed 0.22 within 0.02–0.8 for move, and 90 bonus seconds
     * within 0–900 for checkpoint add. Out-of-range numbers are rejected by the Brigadier argument
     * types before any handler runs. The stop node also passes 0.22, so moveTrain receives a speed
     * even for STOP.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // Only status, check, route status, route validate and the class status and check views
        // lack the m_6761_(2) requirement; every other executable node carries it on itself or its
        // parent. The finish escort and defense nodes pick the winner from the current
        // ConvoyState, falling back to BLUE and RED when no state exists; draw passes NONE with
        // the last flag true, the other two pass false. Phase suggestions are the id of each
        // ConvoyPhase value.
        return Commands.m_82127_("convoy")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("diagnose")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> diagnose(context.getSource())))
                .then(Commands.m_82127_("recover")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), ConvoyManager.get().forceRecovery(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("bind")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("train")
                                .executes(context -> bindTrain(context.getSource(), 6.0D, false))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(2.0D, 32.0D))
                                        .executes(context -> bindTrain(context.getSource(), DoubleArgumentType.getDouble(context, "radius"), false))))
                        .then(Commands.m_82127_("force")
                                .executes(context -> bindTrain(context.getSource(), 6.0D, true))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(2.0D, 32.0D))
                                        .executes(context -> bindTrain(context.getSource(), DoubleArgumentType.getDouble(context, "radius"), true)))))
                .then(Commands.m_82127_("unbind")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), ConvoyManager.get().unbindTrain(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("move")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("forward")
                                .executes(context -> move(context.getSource(), ConvoyDriveCommand.FORWARD, 0.22D))
                                .then(Commands.m_82129_("speed", DoubleArgumentType.doubleArg(0.02D, 0.8D))
                                        .executes(context -> move(context.getSource(), ConvoyDriveCommand.FORWARD, DoubleArgumentType.getDouble(context, "speed")))))
                        .then(Commands.m_82127_("reverse")
                                .executes(context -> move(context.getSource(), ConvoyDriveCommand.REVERSE, 0.22D))
                                .then(Commands.m_82129_("speed", DoubleArgumentType.doubleArg(0.02D, 0.8D))
                                        .executes(context -> move(context.getSource(), ConvoyDriveCommand.REVERSE, DoubleArgumentType.getDouble(context, "speed"))))))
                .then(Commands.m_82127_("stop").requires(source -> source.m_6761_(2))
                        .executes(context -> move(context.getSource(), ConvoyDriveCommand.STOP, 0.22D)))
                .then(Commands.m_82127_("core")
                        .then(Commands.m_82127_("set")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> setCore(context.getSource(), 6.0D))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(2.0D, 32.0D))
                                        .executes(context -> setCore(context.getSource(), DoubleArgumentType.getDouble(context, "radius")))))
                        .then(Commands.m_82127_("clear")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> result(context.getSource(), ConvoyManager.get().clearTestObject(context.getSource().m_81377_())))))
                .then(Commands.m_82127_("mark")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("start")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().markRouteStart(context.getSource().m_81377_()))))
                        .then(Commands.m_82127_("destination")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().markRouteDestination(context.getSource().m_81377_())))))
                .then(Commands.m_82127_("checkpoint")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> result(context.getSource(), ConvoyManager.get().addRouteCheckpoint(
                                                context.getSource().m_81377_(), StringArgumentType.getString(context, "id"), 90)))
                                        .then(Commands.m_82129_("bonusSeconds", IntegerArgumentType.integer(0, 900))
                                                .executes(context -> result(context.getSource(), ConvoyManager.get().addRouteCheckpoint(
                                                        context.getSource().m_81377_(),
                                                        StringArgumentType.getString(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "bonusSeconds")))))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> result(context.getSource(), ConvoyManager.get().removeRouteCheckpoint(
                                                context.getSource().m_81377_(), StringArgumentType.getString(context, "id"))))))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().clearRouteCheckpoints(context.getSource().m_81377_())))))
                .then(Commands.m_82127_("route")
                        .then(Commands.m_82127_("status")
                                .executes(context -> routeStatus(context.getSource())))
                        .then(Commands.m_82127_("validate")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().validateRoute(context.getSource().m_81377_()))))
                        .then(Commands.m_82127_("clear").requires(source -> source.m_6761_(2))
                                .executes(context -> result(context.getSource(), ConvoyManager.get().clearRoute(context.getSource().m_81377_())))))
                .then(Commands.m_82127_("class")
                        .executes(context -> convoyClassStatus(context.getSource()))
                        .then(Commands.m_82127_("status")
                                .executes(context -> convoyClassStatus(context.getSource())))
                        .then(Commands.m_82127_("check")
                                .executes(context -> convoyClassCheck(context.getSource())))
                        .then(Commands.m_82127_("performance").requires(source -> source.m_6761_(2))
                                .executes(context -> convoyClassPerformance(context.getSource())))
                        .then(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                                .executes(context -> convoyClassReload(context.getSource()))))
                .then(Commands.m_82127_("phase")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("phase", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(ConvoyPhase.values()).map(ConvoyPhase::id), builder))
                                .executes(context -> phase(context.getSource(), StringArgumentType.getString(context, "phase")))))
                .then(Commands.m_82127_("finish")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("escort")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().forceFinish(
                                        context.getSource().m_81377_(),
                                        ConvoyManager.get().state(context.getSource().m_81377_())
                                                .map(ConvoyState::escortTeam).orElse(MatchTeam.BLUE),
                                        false))))
                        .then(Commands.m_82127_("defense")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().forceFinish(
                                        context.getSource().m_81377_(),
                                        ConvoyManager.get().state(context.getSource().m_81377_())
                                                .map(ConvoyState::defenseTeam).orElse(MatchTeam.RED),
                                        false))))
                        .then(Commands.m_82127_("draw")
                                .executes(context -> result(context.getSource(), ConvoyManager.get().forceFinish(
                                        context.getSource().m_81377_(), MatchTeam.NONE, true)))));
    }

    /**
     * Renders the live round dashboard. Both a MatchSession and a ConvoyState must exist,
     * otherwise it reports that Convoy is not the active mode and returns 0. Flow, reliability,
     * capture and route sections each add lines only when their data is present, so the output
     * length depends on what ConvoyManager tracks at that moment.
     */
    private static int status(CommandSourceStack source) {
        Optional<MatchSession> session = MatchManager.get().session(source.m_81377_());
        Optional<ConvoyState> state = ConvoyManager.get().state(source.m_81377_());
        if (session.isEmpty() || state.isEmpty()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: активный режим не Convoy"));
            return 0;
        }
        Optional<ConvoyFlowState> flowState = ConvoyManager.get().flowState(source.m_81377_());
        // Without a flow state the half counter falls back to 1, so the header reads 1/2.
        send(source, "§6§lCONVOY §8| §fphase §e" + state.get().phase().id()
                + " §8| §fполовина §e" + (flowState.isPresent() ? flowState.get().half() : 1) + "/2"
                + " §8| " + state.get().escortTeam().chatColor() + state.get().escortTeam().displayName() + "=Escort"
                + " §8| " + state.get().defenseTeam().chatColor() + state.get().defenseTeam().displayName() + "=Defense");
        send(source, "§fТаймер: §e" + MatchManager.formatTicks(session.get().remainingTicks())
                + " §8| §fCreate: " + (CreateTrainBridge.available() ? "§aadapter available" : "§7optional/missing"));
        // escortSpeedMilli is in tenths of a percent and is divided by 10.0: a value of 735 prints
        // as 73.5%. The same scale is used below for firstHalfProgressMilli, capture progressMilli
        // and routeProgressMilli.
        send(source, "§fКонтроль: §e" + state.get().controlState().id()
                + " §8| §9Escort в зоне §e" + state.get().escortPlayersInZone()
                + " §8| §cDefense в зоне §e" + state.get().defensePlayersInZone()
                + " §8| §fскорость §e" + (state.get().escortSpeedMilli() / 10.0D) + "%");
        if (flowState.isPresent()) {
            send(source, "§fВолны: §cRed " + MatchManager.formatTicks(flowState.get().redWaveTicks())
                    + " §8| §9Blue " + MatchManager.formatTicks(flowState.get().blueWaveTicks()));
            // Only in the second half is a goal line printed. If the first half ended with
            // delivery, the goal is to deliver faster than the time left over from the first half;
            // otherwise it is to beat the first-half progress, e.g. 412 shows as 41.2%.
            if (flowState.get().half() == 2) {
                send(source, "§fЦель: §e" + (flowState.get().firstHalfDelivered()
                        ? "доставка быстрее " + MatchManager.formatTicks(flowState.get().firstHalfRemainingTicks())
                        : "превысить " + (flowState.get().firstHalfProgressMilli() / 10.0D) + "%"));
            }
        }
        Optional<ConvoyReliabilityState> reliability = ConvoyManager.get().reliabilityState(source.m_81377_());
        if (reliability.isPresent()) {
            var health = reliability.get();
            // A technical pause takes precedence over the issue code; without a pause, a blank
            // issue code counts as healthy and any non-blank code as watching, and that code plus
            // an optional detail is printed on the next line.
            String status = health.technicalPause() ? "§ctechnical pause"
                    : health.issueCode().isBlank() ? "§ahealthy" : "§ewatching";
            send(source, "§fWatchdog: " + status
                    + " §8| §fmissing §e" + health.missingTrainTicks()
                    + " §8| §fstalled §e" + health.stalledTrainTicks()
                    + " §8| §frecovery §e" + health.recoveryAttempts());
            if (!health.issueCode().isBlank()) {
                send(source, "§fПричина: §e" + health.issueCode()
                        + (health.issueDetail().isBlank() ? "" : " §8| §7" + health.issueDetail()));
            }
        }
        Optional<ConvoyCaptureState> capture = ConvoyManager.get().captureState(source.m_81377_());
        if (capture.isPresent()) {
            // The owner label comes from defenseControlled alone, and the lock value is printed as
            // raw ownershipLockTicks without conversion to seconds.
            send(source, "§fПерехват: §c" + (capture.get().progressMilli() / 10.0D)
                    + "% §8| §fвладелец §e" + (capture.get().defenseControlled() ? "Defense" : "Escort")
                    + " §8| §flock §7" + capture.get().ownershipLockTicks());
        }
        // Exactly one object line is printed: a bound train wins over a test object, and the
        // not-set message appears only when neither exists, even if hasObject would also be true
        // alongside a binding.
        if (state.get().hasTrainBinding()) {
            // A blank train name is shown as "Train" so the line never starts with an empty label.
            String name = state.get().trainName().isBlank() ? "Train" : state.get().trainName();
            send(source, "§fПоезд: §b" + name + " §8| §fUUID §7" + shortUuid(state.get().trainId())
                    + " §8| §fвагон §e" + state.get().carriageIndex());
            send(source, "§fКоманда движения: §e" + state.get().driveCommand().id()
                    + " §8| §fцелевая скорость §e" + format(state.get().requestedSpeed())
                    + " §8| §fфактическая скорость §e" + format(state.get().actualSpeed()));
            // When the core block was not located, the line states that the carriage reference
            // point is used because of a forced binding instead of printing a position.
            send(source, "§fУправляющий модуль: " + (state.get().coreLocated()
                    ? "§a" + state.get().coreLocalPos().m_123344_()
                    : "§eопорная точка вагона (принудительная привязка)"));
        } else if (state.get().hasObject()) {
            send(source, "§fТестовый объект: §b" + state.get().objectX() + " "
                    + state.get().objectY() + " " + state.get().objectZ()
                    + " §8| §fизмерение §7" + state.get().objectDimension()
                    + " §8| §fрадиус §e" + format(state.get().controlRadius()));
        } else {
            send(source, "§fОбъект Convoy: §cне установлен");
        }
        Optional<ConvoyRouteDefinition> route = ConvoyManager.get().route(source.m_81377_());
        if (route.isEmpty()) {
            send(source, "§fМаршрут: §cне настроен");
        } else {
            // Route length is recomputed from the definition on each call and shown with one
            // decimal by formatDistance.
            double length = ConvoyRouteMath.totalLength(route.get());
            send(source, "§fМаршрут: " + (route.get().complete() ? "§aготов" : "§eнеполный")
                    + " §8| §fcheckpoints §e" + route.get().checkpoints().size()
                    + " §8| §fдлина §e" + formatDistance(length));
            // The lock value is printed raw; the next target is resolved by nextRouteTarget from
            // the same locked index.
            send(source, "§fПрогресс: §b" + (state.get().routeProgressMilli() / 10.0D)
                    + "% §8| §flock §e" + state.get().lockedCheckpointIndex()
                    + " §8| §fnext §e" + nextRouteTarget(route.get(), state.get()));
        }
        return 1;
    }

    /**
     * Prints the stored route even when it is incomplete: start, each checkpoint numbered from 1
     * in list order with its bonus seconds, destination and total length. A missing start or
     * destination is reported as not marked rather than failing; only a missing route returns 0.
     */
    private static int routeStatus(CommandSourceStack source) {
        Optional<ConvoyRouteDefinition> optionalRoute = ConvoyManager.get().route(source.m_81377_());
        if (optionalRoute.isEmpty()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: маршрут Convoy не настроен"));
            return 0;
        }
        ConvoyRouteDefinition route = optionalRoute.get();
        send(source, "§6§lCONVOY ROUTE §8| §fарена §e" + route.arenaId()
                + " §8| §fизмерение §7" + (route.dimension().isBlank() ? "none" : route.dimension()));
        send(source, "§fСтарт: " + (route.hasStart() ? "§a" + route.start().m_123344_() : "§cне отмечен"));
        for (int i = 0; i < route.checkpoints().size(); i++) {
            ConvoyCheckpoint checkpoint = route.checkpoints().get(i);
            send(source, "§f" + (i + 1) + ". §6" + checkpoint.id()
                    + " §8| §b" + checkpoint.pos().m_123344_()
                    + " §8| §e+" + checkpoint.bonusSeconds() + " сек.");
        }
        send(source, "§fФиниш: " + (route.hasDestination()
                ? "§a" + route.destination().m_123344_() : "§cне отмечен"));
        send(source, "§fДлина: §e" + formatDistance(ConvoyRouteMath.totalLength(route)) + " блоков");
        return 1;
    }

    /**
     * A report whose loadedAt equals Instant.EPOCH is treated as never loaded, so the first view
     * triggers a reload and later views reuse the cached report. The return value follows
     * activeReady rather than report.ready, so a rejected reload still yields 1 while the previous
     * registry keeps serving.
     */
    private static int convoyClassStatus(CommandSourceStack source) {
        ClassLoadReport report = ConvoyClassRegistry.report();
        if (report.loadedAt().equals(Instant.EPOCH)) {
            report = ConvoyClassRegistry.reload();
        }
        send(source, "§6§lCONVOY CLASSES §8| §fкаталог §7" + report.directory());
        // activeCount is the live registry and definitionCount the valid entries of the last
        // attempt; after a rejected reload the two can differ, which is why both are shown.
        send(source, "§fФайлов: §e" + report.filesScanned()
                + " §8| §fактивный реестр: §a" + ConvoyClassRegistry.activeCount()
                + " §8| §fвалидно в последней попытке: §e" + report.definitionCount()
                + " §8| §fошибок: §c" + report.errorCount()
                + " §8| §fпредупреждений: §e" + report.warningCount());

        // Lists ConvoyClassRegistry.enabled(), not the report, so the rows reflect what is
        // currently in force. maxHealth is cast to int and truncates, e.g. 27.9 shows as 27, and a
        // per-team limit of zero or below shows as ∞.
        for (ConvoyClassDefinition definition : ConvoyClassRegistry.enabled()) {
            send(source, "§f• §b" + definition.id()
                    + " §8| §f" + definition.displayName()
                    + " §8| §fHP §e" + (int) definition.maxHealth()
                    + " §8| §fскорость §e" + definition.effectiveSpeedPercent()
                    + "% §8| §fлимит §e" + (definition.balance().maxPerTeam() <= 0
                    ? "∞" : definition.balance().maxPerTeam()));
        }
        // Shown only when the last attempt failed yet an earlier registry is still active,
        // explaining why the listed roles may not match the files on disk.
        if (!report.ready() && ConvoyClassRegistry.activeReady()) {
            send(source, "§eПоследняя перезагрузка отклонена, продолжает работать предыдущий реестр");
        }
        return ConvoyClassRegistry.activeReady() ? 1 : 0;
    }

    /**
     * Shows per-role telemetry for this server from ConvoyClassManager; an empty list gives an
     * error line and 0. A role missing from the registry is shown by its raw classId instead of a
     * display name.
     */
    private static int convoyClassPerformance(CommandSourceStack source) {
        List<ConvoyClassPerformanceState> rows = ConvoyClassManager.get().performance(source.m_81377_());
        if (rows.isEmpty()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: телеметрия ролей Convoy пока пуста"));
            return 0;
        }
        send(source, "§6§lCONVOY CLASS PERFORMANCE §8| §fролей §e" + rows.size());
        for (ConvoyClassPerformanceState row : rows) {
            String name = ConvoyClassRegistry.get(row.classId())
                    .map(ConvoyClassDefinition::displayName)
                    .orElse(row.classId());
            // contestedTicks is divided by 20 with integer division, so 59 ticks show as 2 s;
            // objectiveSeconds is already in seconds and damage is rounded with Math.round.
            send(source, "§f• §b" + name
                    + " §8| §fвыбор §e" + row.selections()
                    + " §8| §fspawn §e" + row.spawns()
                    + " §8| §fK/D/A §a" + row.kills() + "§7/§c" + row.deaths() + "§7/§b" + row.assists()
                    + " §8| §fHS §e" + row.headshots()
                    + " §8| §fурон §e" + Math.round(row.playerDamage())
                    + " §8| §fобъект §6" + row.objectiveSeconds() + " с"
                    + " §8| §fcontest §d" + (row.contestedTicks() / 20) + " с");
            // The success percentage is formatted under Locale.ROOT with one decimal, so it always
            // uses a dot, e.g. 66.666 prints as 66.7.
            send(source, "  §7способности §f" + row.abilitiesSucceeded() + "/" + row.abilitiesUsed()
                    + " §8(" + String.format(Locale.ROOT, "%.1f", row.abilitySuccessPercent()) + "%§8)"
                    + " §8| §7сооружения dmg §f" + Math.round(row.structureDamage())
                    + " §8| §7лечение §a" + Math.round(row.healing())
                    + " §8| §7revive §b" + row.revives());
            // The builder and support line is printed only when at least one of these six counters
            // is positive, keeping rows short for roles that never use them.
            if (row.structuresPlaced() > 0 || row.upgradeSteps() > 0 || row.repairsHp() > 0
                    || row.saboteursRevealed() > 0 || row.chargesDetected() > 0
                    || row.devicesCleansed() > 0) {
                send(source, "  §7стройка §f" + row.structuresPlaced()
                        + " §8| §7шаги улучшения §f" + row.upgradeSteps()
                        + " §8| §7ремонт HP §f" + row.repairsHp()
                        + " §8| §7раскрыто §e" + row.saboteursRevealed()
                        + " §8| §7заряды §c" + row.chargesDetected()
                        + " §8| §7очищено §b" + row.devicesCleansed());
            }
        }
        return 1;
    }

    /**
     * Uses the same lazy load as convoyClassStatus, then prints every issue in the report as an
     * error or warning; a blank classId is labelled "registry". It returns 1 whenever an active
     * registry exists, even if the latest report has errors, and 0 only when none is active.
     */
    private static int convoyClassCheck(CommandSourceStack source) {
        ClassLoadReport report = ConvoyClassRegistry.report();
        if (report.loadedAt().equals(Instant.EPOCH)) {
            report = ConvoyClassRegistry.reload();
        }
        for (ClassValidationIssue issue : report.issues()) {
            String prefix = issue.error() ? "§cОШИБКА" : "§eПРЕДУПРЕЖДЕНИЕ";
            send(source, prefix + " §8| §f" + (issue.classId().isBlank() ? "registry" : issue.classId())
                    + " §8| §7" + issue.message());
        }
        if (ConvoyClassRegistry.activeReady()) {
            if (report.ready()) {
                send(source, "§aРеестр ролей Convoy готов: §f" + ConvoyClassRegistry.activeCount());
            } else {
                send(source, "§eПоследняя перезагрузка содержит ошибки; предыдущий реестр остаётся активным: §f" + ConvoyClassRegistry.activeCount());
            }
            return 1;
        }
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: активный реестр ролей Convoy отсутствует"));
        return 0;
    }

    /**
     * Always rereads the configuration. Three outcomes are reported: the new set is activated, the
     * new set is rejected while the previous registry stays active, or nothing is active at all.
     * The return is 1 only if a registry is active after the attempt.
     */
    private static int convoyClassReload(CommandSourceStack source) {
        ClassLoadReport report = ConvoyClassRegistry.reload();
        if (report.ready()) {
            send(source, "§6FenvanexZERO §8» §fРоли Convoy активированы: §a" + report.definitionCount()
                    + " §8| §cошибок " + report.errorCount()
                    + " §8| §eпредупреждений " + report.warningCount());
        } else if (ConvoyClassRegistry.activeReady()) {
            send(source, "§6FenvanexZERO §8» §eНовая конфигурация отклонена. Предыдущий реестр продолжает работать: §f"
                    + ConvoyClassRegistry.activeCount() + " §8| §cошибок " + report.errorCount());
        } else {
            send(source, "§6FenvanexZERO §8» §cРеестр не активирован: ошибок " + report.errorCount());
        }
        return ConvoyClassRegistry.activeReady() ? 1 : 0;
    }

    /**
     * Runs even without a match session, passing null so ConvoyManager diagnoses whatever exists.
     * Errors, warnings and info lines are printed in that order, and the command returns 1 only
     * for a healthy report.
     */
    private static int diagnose(CommandSourceStack source) {
        Optional<MatchSession> session = MatchManager.get().session(source.m_81377_());
        ConvoyDiagnosticReport report = ConvoyManager.get().diagnose(source.m_81377_(), session.orElse(null));
        send(source, "§6§lCONVOY DIAGNOSE §8| " + (report.healthy() ? "§aHEALTHY" : "§c" + report.summary()));
        for (String error : report.errors()) {
            send(source, "§cERROR §8| §f" + error);
        }
        for (String warning : report.warnings()) {
            send(source, "§eWARN §8| §f" + warning);
        }
        for (String info : report.info()) {
            send(source, "§7INFO §8| §f" + info);
        }
        return report.healthy() ? 1 : 0;
    }

    /**
     * Unlike diagnose, this check refuses to run without a session and returns 0 before
     * ConvoyManager is called.
     */
    private static int check(CommandSourceStack source) {
        Optional<MatchSession> session = MatchManager.get().session(source.m_81377_());
        if (session.isEmpty()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: матчевая сессия не создана"));
            return 0;
        }
        return result(source, ConvoyManager.get().check(source.m_81377_(), session.get()));
    }

    /**
     * Needs the player from m_81375_; a CommandSyntaxException thrown there is turned into the
     * player-only error line and 0 instead of propagating to the dispatcher.
     */
    private static int bindTrain(CommandSourceStack source, double radius, boolean force) {
        try {
            return result(source, ConvoyManager.get().bindTrain(source.m_81375_(), radius, force));
        } catch (CommandSyntaxException exception) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: команда доступна только игроку"));
            return 0;
        }
    }

    /**
     * Needs no player; the speed is forwarded unchanged, including the fixed 0.22 that accompanies
     * STOP.
     */
    private static int move(CommandSourceStack source, ConvoyDriveCommand command, double speed) {
        return result(source, ConvoyManager.get().moveTrain(source.m_81377_(), command, speed));
    }

    /**
     * Follows the same player-only pattern as bindTrain, forwarding the radius to setTestObject
     * unchanged.
     */
    private static int setCore(CommandSourceStack source, double radius) {
        try {
            return result(source, ConvoyManager.get().setTestObject(source.m_81375_(), radius));
        } catch (CommandSyntaxException exception) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: команда доступна только игроку"));
            return 0;
        }
    }

    /**
     * An unknown phase id is reported with the raw text and returns 0 before ConvoyManager is
     * touched, so forcePhase only ever receives a parsed ConvoyPhase.
     */
    private static int phase(CommandSourceStack source, String raw) {
        ConvoyPhase phase = ConvoyPhase.parse(raw).orElse(null);
        if (phase == null) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: неизвестная Convoy phase: " + raw));
            return 0;
        }
        return result(source, ConvoyManager.get().forcePhase(source.m_81377_(), phase));
    }

    /**
     * The single mapping from MatchActionResult to a command result: failure goes to m_81352_ with
     * the FenvanexZERO prefix and returns 0, success is printed through send and returns 1.
     * Handlers that return this directly therefore report exactly the manager's success flag.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (!result.success()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + result.message()));
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    /**
     * Every report line passes through here, wrapped in a supplier for m_288197_ with false as the
     * second argument, and each is built with LocalizedText.component for the same source.
     */
    private static void send(CommandSourceStack source, String value) {
        source.m_288197_(() -> LocalizedText.component(source, value), false);
    }

    /**
     * Null or blank yields "none"; otherwise at most the first 8 characters are kept, so a
     * 36-character UUID string shows its first 8 and a 5-character value stays whole.
     */
    private static String shortUuid(String value) {
        return value == null || value.isBlank() ? "none" : value.substring(0, Math.min(8, value.length()));
    }

    /**
     * Three decimals under Locale.ROOT, so the separator is always a dot regardless of the server
     * locale: 0.22 prints as 0.220.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * One decimal under Locale.ROOT: 152.46 prints as 152.5.
     */
    private static String formatDistance(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Treats lockedCheckpointIndex as the last locked checkpoint and looks one past it. With three
     * checkpoints, a lock of -1 gives index 0 and the first checkpoint id; a lock of 2 gives 3,
     * out of range, so the answer is "destination" if one is marked and "none" otherwise. A lock
     * below -1 also falls through to that branch.
     */
    private static String nextRouteTarget(ConvoyRouteDefinition route, ConvoyState state) {
        int next = state.lockedCheckpointIndex() + 1;
        if (next >= 0 && next < route.checkpoints().size()) {
            return route.checkpoints().get(next).id();
        }
        return route.hasDestination() ? "destination" : "none";
    }

    /**
     * Keeps the class static-only; the tree is obtained through create.
     */
    private FenvanexConvoyCommands() {
    }
}
