/*
 * Inspects the persisted arena, match, class, spawn and mode state of a Minecraft server and turns
 * each inconsistency it finds into a StabilityIssue, gathered into one StabilityReport. run is the
 * entry point. When repair is true, it first asks both class managers to stabilize, then clears
 * mode and spawn state that no longer matches a session. After that it runs the integration,
 * registry, arena, match and online-player checks in that order, so the checks see the state left
 * after repairs. The checks share only the issues list they append to, and nothing is kept between
 * calls.
 */
package com.fenvanex.zero.stability;

import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.bomb.BombSavedData;
import com.fenvanex.zero.bomb.BombState;
import com.fenvanex.zero.buy.BuySavedData;
import com.fenvanex.zero.buy.BuyState;
import com.fenvanex.zero.data.DataLoadReport;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.economy.RoundEconomySavedData;
import com.fenvanex.zero.economy.RoundEconomyState;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.integration.IntegrationInfo;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.TeamDeathmatchSavedData;
import com.fenvanex.zero.mode.TeamDeathmatchState;
import com.fenvanex.zero.mode.convoy.ConvoyCaptureSavedData;
import com.fenvanex.zero.mode.convoy.ConvoyCaptureState;
import com.fenvanex.zero.mode.convoy.ConvoyFlowSavedData;
import com.fenvanex.zero.mode.convoy.ConvoyFlowState;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassDefinition;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassRegistry;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassSavedData;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassState;
import com.fenvanex.zero.mode.domination.DominationSavedData;
import com.fenvanex.zero.mode.domination.DominationState;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.playerclass.ClassLoadReport;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.playerclass.PlayerClassDefinition;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;
import com.fenvanex.zero.playerclass.PlayerClassSavedData;
import com.fenvanex.zero.playerclass.PlayerClassState;
import com.fenvanex.zero.spawn.PlayerSpawnState;
import com.fenvanex.zero.spawn.SpawnSavedData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Диагностика и безопасное восстановление остаточного состояния FENVANEX. */
public final class StabilityDoctor {
    /**
     * Mod ids whose absence checkIntegrations reports as ERROR; any other integration that is not
     * loaded is only a WARNING.
     */
    private static final List<String> REQUIRED_GAMEPLAY_MODS = List.of("tacz", "caps_awim_tactical_gear_rework");

    /**
     * Returns a report with the repair flag, the summed repair count and the sorted issues. With
     * repair false the whole repair block is skipped, so repairs stays 0 and no INFO repair issues
     * are added.
     */
    public static StabilityReport run(MinecraftServer server, boolean repair) {
        List<StabilityIssue> issues = new ArrayList<>();
        int repairs = 0;

        if (repair) {
            // The counts from both stabilizers are added to repairs here and, when nonzero,
            // reported as INFO issues further down.
            ClassSafetyResult safety = ClassManager.get().stabilize(server);
            ClassSafetyResult convoySafety = ConvoyClassManager.get().stabilize(server);
            repairs += safety.totalRepairs() + convoySafety.totalRepairs();
            // The session is read once and reused by the mode and spawn repairs below; null means
            // no match is in progress, which is the only case where mode runtime state is cleared.
            MatchSession activeSession = MatchManager.get().session(server).orElse(null);
            if (activeSession == null) {
                // Each of the nine mode stores that still holds a state counts as one repair, so
                // this adds between 1 and 9 before ModeManager.clear is called.
                int orphanModeStates = orphanModeStateCount(server);
                if (orphanModeStates > 0) {
                    ModeManager.get().clear(server);
                    repairs += orphanModeStates;
                    issues.add(new StabilityIssue(
                            StabilitySeverity.INFO,
                            "match.orphan_mode_runtime.repaired",
                            "Очищено осиротевших состояний режимов: " + orphanModeStates,
                            false
                    ));
                }
            }

            SpawnSavedData spawnData = SpawnSavedData.get(server);
            // Without a session every spawn state is dropped and each one counts as a repair; with
            // a session retainMatch keeps only the entries tied to that match.
            if (activeSession == null && !spawnData.states().isEmpty()) {
                repairs += spawnData.states().size();
                spawnData.clear();
            } else if (activeSession != null) {
                int before = spawnData.states().size();
                spawnData.retainMatch(activeSession.id());
                // The repair count is the number of entries retainMatch removed, for example 5
                // before and 3 after gives 2; Math.max keeps the total from dropping if the size
                // did not shrink.
                repairs += Math.max(0, before - spawnData.states().size());
            }

            // INFO entries are added only when a stabilizer actually changed something, and the
            // message lists its four counters.
            if (safety.totalRepairs() > 0) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.INFO,
                        "class.repair",
                        "Исправлено: инвентари=" + safety.restoredInventories()
                                + ", fallback-классы=" + safety.fallbackClasses()
                                + ", удалённые матчевые предметы=" + safety.removedTaggedItems()
                                + ", состояния=" + safety.correctedStates(),
                        false
                ));
            }
            // Same report as above, with its own code so the Convoy role repairs sort and read
            // separately from player class repairs.
            if (convoySafety.totalRepairs() > 0) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.INFO,
                        "convoy_class.repair",
                        "Исправлены роли Convoy: инвентари=" + convoySafety.restoredInventories()
                                + ", fallback-роли=" + convoySafety.fallbackClasses()
                                + ", удалённые предметы=" + convoySafety.removedTaggedItems()
                                + ", состояния=" + convoySafety.correctedStates(),
                        false
                ));
            }
        }

        // These checks run after the repair block, so they report only what is left afterwards;
        // each appends to the same list and none returns a value.
        checkIntegrations(issues);
        checkRegistries(issues);
        checkArenas(server, issues);
        checkMatch(server, issues);
        checkOnlinePlayers(server, issues);

        // Orders ERROR first, then WARNING, then every other severity such as INFO, breaking ties
        // by code and then by message. For example an INFO class.repair, a WARNING arena.x.wait
        // and an ERROR registry.data come out as registry.data, arena.x.wait, class.repair.
        issues.sort(Comparator
                .comparing((StabilityIssue issue) -> issue.severity() == StabilitySeverity.ERROR
                        ? 0
                        : issue.severity() == StabilitySeverity.WARNING ? 1 : 2)
                .thenComparing(StabilityIssue::code)
                .thenComparing(StabilityIssue::message));
        return new StabilityReport(Instant.now(), repair, repairs, issues);
    }

    /**
     * Reports each integration in the probe snapshot that is not loaded; loaded ones produce
     * nothing. The issue code is "integration." plus the mod id, so each missing mod gets its own
     * entry.
     */
    private static void checkIntegrations(List<StabilityIssue> issues) {
        for (IntegrationInfo integration : IntegrationProbe.snapshot()) {
            if (integration.loaded()) {
                continue;
            }
            boolean required = REQUIRED_GAMEPLAY_MODS.contains(integration.modId());
            issues.add(new StabilityIssue(
                    required ? StabilitySeverity.ERROR : StabilitySeverity.WARNING,
                    "integration." + integration.modId(),
                    (required
                            ? "Обязательная для текущих классов интеграция отсутствует: "
                            : "Необязательная интеграция отсутствует: ")
                            + integration.displayName(),
                    false
            ));
        }
    }

    /**
     * Checks three registries independently: game data, player classes and Convoy roles. Game data
     * warnings are reported only when the data registry is ready; otherwise only its error count
     * appears.
     */
    private static void checkRegistries(List<StabilityIssue> issues) {
        DataLoadReport dataReport = FenvanexDataRegistry.report();
        if (!dataReport.ready()) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "registry.data",
                    "Реестр игровых данных содержит ошибок: " + dataReport.errorCount(),
                    false
            ));
        } else if (dataReport.warningCount() > 0) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.WARNING,
                    "registry.data.warnings",
                    "Реестр игровых данных содержит предупреждений: " + dataReport.warningCount(),
                    false
            ));
        }

        ClassLoadReport classReport = PlayerClassRegistry.report();
        // An unavailable class registry is reported when there is no active registry or the last
        // report was not activated; the error and warning counts below are reported regardless.
        if (!PlayerClassRegistry.activeReady() || !classReport.activated()) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "registry.classes",
                    "Реестр классов недоступен или не активирован",
                    false
            ));
        }
        if (classReport.errorCount() > 0) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "registry.classes.errors",
                    "Ошибок классов: " + classReport.errorCount(),
                    false
            ));
        }
        if (classReport.warningCount() > 0) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.WARNING,
                    "registry.classes.warnings",
                    "Предупреждений классов: " + classReport.warningCount(),
                    false
            ));
        }

        // Separates a missing active Convoy registry (ERROR) from a rejected reload while an older
        // registry stays active (WARNING).
        ClassLoadReport convoyReport = ConvoyClassRegistry.report();
        boolean convoyActive = ConvoyClassRegistry.activeReady();
        if (!convoyActive) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "registry.convoy_classes",
                    "Активный реестр ролей Convoy отсутствует",
                    false
            ));
        } else if (!convoyReport.ready()) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.WARNING,
                    "registry.convoy_classes.fallback",
                    "Последняя перезагрузка ролей Convoy отклонена; продолжает работать предыдущий реестр",
                    false
            ));
        }
        // Errors in the latest Convoy configuration drop to WARNING while an active registry still
        // serves roles, and stay ERROR when none is active.
        if (convoyReport.errorCount() > 0) {
            issues.add(new StabilityIssue(
                    convoyActive ? StabilitySeverity.WARNING : StabilitySeverity.ERROR,
                    "registry.convoy_classes.errors",
                    "Ошибок в последней конфигурации ролей Convoy: " + convoyReport.errorCount(),
                    false
            ));
        }
        if (convoyReport.warningCount() > 0) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.WARNING,
                    "registry.convoy_classes.warnings",
                    "Предупреждений ролей Convoy: " + convoyReport.warningCount(),
                    false
            ));
        }
    }

    /**
     * Walks every stored arena record. An arena in ERROR state yields one ERROR issue with its
     * stored error text and skips the remaining checks; any other arena can collect several issues
     * at once.
     */
    private static void checkArenas(MinecraftServer server, List<StabilityIssue> issues) {
        for (ArenaRecord arena : ArenaSavedData.get(server).records()) {
            if (arena.state() == ArenaState.ERROR) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.ERROR,
                        "arena." + arena.id(),
                        "Арена " + arena.id() + " находится в ERROR: " + arena.error(),
                        false
                ));
                continue;
            }
            // Busy states only warn, naming the running operation through commandName.
            if (arena.state().busy()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "arena." + arena.id() + ".busy",
                        "Арена " + arena.id() + " выполняет операцию: " + arena.state().commandName(),
                        false
                ));
            }
            // READY and ACTIVE arenas must have an entry in ArenaRuntimeRegistry under the same
            // id; arenas in other states are not checked for one.
            if ((arena.state() == ArenaState.READY || arena.state() == ArenaState.ACTIVE)
                    && ArenaRuntimeRegistry.get(arena.id()).isEmpty()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.ERROR,
                        "arena." + arena.id() + ".runtime",
                        "У готовой арены " + arena.id() + " отсутствует runtime-реестр",
                        false
                ));
            }
            // A stored map must come with bounds; an arena with bounds but no map passes this
            // check.
            if (arena.hasMap() && !arena.hasBounds()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.ERROR,
                        "arena." + arena.id() + ".bounds",
                        "Арена " + arena.id() + " хранит карту без границ",
                        false
                ));
            }
            // A missing waiting point is only a WARNING, so it sorts below every error in the
            // report.
            if (arena.waitingPoint() == null) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "arena." + arena.id() + ".wait",
                        "У арены " + arena.id() + " не задана безопасная точка ожидания",
                        false
                ));
            }
        }
    }

    /**
     * Compares persisted state with the current match session. Without a session it only counts
     * leftover class, Convoy role, spawn and mode states, then returns. With a session it checks
     * the arena and map. Then, only in the WAITING, COUNTDOWN, ACTIVE and PAUSED phases, it checks
     * the runtime match ids and each participant's class, role, backup and spawn state.
     */
    private static void checkMatch(MinecraftServer server, List<StabilityIssue> issues) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassSavedData classData = PlayerClassSavedData.get(server);
        ConvoyClassSavedData convoyClassData = ConvoyClassSavedData.get(server);
        SpawnSavedData spawnData = SpawnSavedData.get(server);
        if (session == null) {
            if (!classData.states().isEmpty()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "match.orphan_classes",
                        "Без активного матча осталось состояний классов: " + classData.states().size(),
                        true
                ));
            }
            if (!convoyClassData.states().isEmpty()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "match.orphan_convoy_classes",
                        "Без активного матча осталось состояний ролей Convoy: " + convoyClassData.states().size(),
                        true
                ));
            }
            if (!spawnData.states().isEmpty()) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "match.orphan_spawns",
                        "Без активного матча осталось состояний респавна: " + spawnData.states().size(),
                        false
                ));
            }
            int orphanModeStates = orphanModeStateCount(server);
            if (orphanModeStates > 0) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "match.orphan_mode_runtime",
                        "Без активного матча осталось состояний режимов: " + orphanModeStates,
                        true
                ));
            }
            return;
        }
        // When the session's arena id is unknown, an ERROR is added and the map comparison is
        // skipped, since there is no arena map to compare with.
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena == null) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "match.arena",
                    "Текущий матч ссылается на отсутствующую арену " + session.arenaId(),
                    false
            ));
        } else if (!session.mapId().equals(arena.currentMapId())) {
            issues.add(new StabilityIssue(
                    StabilitySeverity.ERROR,
                    "match.map",
                    "Карта матча не совпадает с картой арены",
                    false
            ));
        }
        // Any other phase ends the check here, so runtime and per-player state are not inspected
        // outside these four phases.
        boolean expectsClassState = session.phase() == MatchPhase.WAITING
                || session.phase() == MatchPhase.COUNTDOWN
                || session.phase() == MatchPhase.ACTIVE
                || session.phase() == MatchPhase.PAUSED;
        if (!expectsClassState) {
            return;
        }
        // Each of the nine runtime stores is compared by match id; an absent state is passed as
        // null and produces no issue.
        checkRuntimeMatchId(
                issues,
                "tdm",
                TeamDeathmatchSavedData.get(server).state().map(TeamDeathmatchState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "domination",
                DominationSavedData.get(server).state().map(DominationState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "convoy",
                ConvoySavedData.get(server).state().map(ConvoyState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "convoy_capture",
                ConvoyCaptureSavedData.get(server).state().map(ConvoyCaptureState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "convoy_flow",
                ConvoyFlowSavedData.get(server).state().map(ConvoyFlowState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "round",
                RoundSavedData.get(server).state().map(RoundState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "economy",
                RoundEconomySavedData.get(server).state().map(RoundEconomyState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "buy",
                BuySavedData.get(server).state().map(BuyState::matchId).orElse(null),
                session
        );
        checkRuntimeMatchId(
                issues,
                "bomb",
                BombSavedData.get(server).state().map(BombState::matchId).orElse(null),
                session
        );
        // Only PARTICIPANT members are checked. One participant can receive both Convoy role
        // issues and class issues when the mode supports Convoy and its equipment policy also uses
        // classes.
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            if (ConvoyRules.supports(session.mode())) {
                ConvoyClassState convoyState = convoyClassData.get(member.playerId()).orElse(null);
                // A role state stored under another match id is treated the same as a missing one.
                if (convoyState == null || !convoyState.matchId().equals(session.id())) {
                    issues.add(new StabilityIssue(
                            StabilitySeverity.ERROR,
                            "player." + member.playerId() + ".convoy_class",
                            "У участника " + member.lastKnownName() + " отсутствует роль Convoy",
                            true
                    ));
                } else {
                    // The role id must resolve in the Convoy registry to a definition that is
                    // enabled.
                    ConvoyClassDefinition definition = ConvoyClassRegistry.get(convoyState.classId()).orElse(null);
                    if (definition == null || !definition.enabled()) {
                        issues.add(new StabilityIssue(
                                StabilitySeverity.ERROR,
                                "player." + member.playerId() + ".convoy_class_invalid",
                                "У участника " + member.lastKnownName() + " недоступная роль Convoy " + convoyState.classId(),
                                true
                        ));
                    }
                    // A backup is required from COUNTDOWN onward; in WAITING its absence is not
                    // reported.
                    if (session.phase() == MatchPhase.COUNTDOWN
                            || session.phase() == MatchPhase.ACTIVE
                            || session.phase() == MatchPhase.PAUSED) {
                        if (!convoyState.backupPresent()) {
                            issues.add(new StabilityIssue(
                                    StabilitySeverity.ERROR,
                                    "player." + member.playerId() + ".convoy_backup",
                                    "У участника " + member.lastKnownName() + " отсутствует резервная копия Convoy",
                                    false
                            ));
                        }
                    }
                    // A backup that exists is checked with ConvoyClassManager.backupLooksValid in
                    // every inspected phase, including WAITING.
                    if (convoyState.backupPresent() && !ConvoyClassManager.get().backupLooksValid(convoyState)) {
                        issues.add(new StabilityIssue(
                                StabilitySeverity.ERROR,
                                "player." + member.playerId() + ".convoy_backup_invalid",
                                "Резервная копия Convoy игрока " + member.lastKnownName() + " повреждена",
                                false
                        ));
                    }
                }
            }
            // Class checks apply only when the equipment policy resolved for the session mode uses
            // classes.
            if (ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
                PlayerClassState classState = classData.get(member.playerId()).orElse(null);
                // On a missing class state, or one from another match, the loop continues with the
                // next member, so the class, backup and spawn checks below are not run for this
                // participant.
                if (classState == null || !classState.matchId().equals(session.id())) {
                    issues.add(new StabilityIssue(
                            StabilitySeverity.ERROR,
                            "player." + member.playerId() + ".class",
                            "У участника " + member.lastKnownName() + " отсутствует состояние класса",
                            true
                    ));
                    continue;
                }
                PlayerClassDefinition definition = PlayerClassRegistry.get(classState.classId()).orElse(null);
                // The class must exist, be enabled and be allowed for the session mode id; failing
                // any of the three gives the same class_invalid issue.
                if (definition == null || !definition.enabled() || !definition.allowedInMode(session.mode().id())) {
                    issues.add(new StabilityIssue(
                            StabilitySeverity.ERROR,
                            "player." + member.playerId() + ".class_invalid",
                            "У участника " + member.lastKnownName() + " недоступный класс " + classState.classId(),
                            true
                    ));
                }
                if (session.phase() == MatchPhase.COUNTDOWN
                        || session.phase() == MatchPhase.ACTIVE
                        || session.phase() == MatchPhase.PAUSED) {
                    if (!classState.backupPresent()) {
                        issues.add(new StabilityIssue(
                                StabilitySeverity.ERROR,
                                "player." + member.playerId() + ".backup",
                                "У участника " + member.lastKnownName() + " отсутствует резервная копия инвентаря",
                                false
                        ));
                    }
                }
                // As with Convoy roles, backup validity is checked whenever a backup exists,
                // whatever the phase.
                if (classState.backupPresent() && !ClassManager.get().backupLooksValid(classState)) {
                    issues.add(new StabilityIssue(
                            StabilitySeverity.ERROR,
                            "player." + member.playerId() + ".backup_invalid",
                            "Резервная копия инвентаря игрока " + member.lastKnownName() + " повреждена",
                            false
                    ));
                }
            }
            // A spawn state from another match is reported outside WAITING; a participant with no
            // spawn state at all is not reported here.
            PlayerSpawnState spawnState = spawnData.get(member.playerId()).orElse(null);
            if (session.phase() != MatchPhase.WAITING && spawnState != null
                    && !spawnState.matchId().equals(session.id())) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.ERROR,
                        "player." + member.playerId() + ".spawn",
                        "Состояние респавна игрока " + member.lastKnownName() + " относится к другому матчу",
                        false
                ));
            }
        }
    }

    /**
     * Counts how many of the nine mode runtime stores currently hold a state, giving 0 to 9. run
     * uses this as the repair count before clearing, and checkMatch reports it when no session
     * exists.
     */
    private static int orphanModeStateCount(MinecraftServer server) {
        int count = 0;
        if (TeamDeathmatchSavedData.get(server).state().isPresent()) count++;
        if (DominationSavedData.get(server).state().isPresent()) count++;
        if (ConvoySavedData.get(server).state().isPresent()) count++;
        if (ConvoyCaptureSavedData.get(server).state().isPresent()) count++;
        if (ConvoyFlowSavedData.get(server).state().isPresent()) count++;
        if (RoundSavedData.get(server).state().isPresent()) count++;
        if (RoundEconomySavedData.get(server).state().isPresent()) count++;
        if (BuySavedData.get(server).state().isPresent()) count++;
        if (BombSavedData.get(server).state().isPresent()) count++;
        return count;
    }

    /**
     * Adds an ERROR mismatch issue when a runtime store holds a state tagged with a different
     * match id. A null state id or a null session leaves nothing to compare. For example, runtime
     * "bomb" holding a state from an earlier match yields code match.runtime_mismatch.bomb.
     */
    private static void checkRuntimeMatchId(
            List<StabilityIssue> issues,
            String runtime,
            UUID stateMatchId,
            MatchSession session
    ) {
        if (stateMatchId == null || session == null || stateMatchId.equals(session.id())) {
            return;
        }
        issues.add(new StabilityIssue(
                StabilitySeverity.ERROR,
                "match.runtime_mismatch." + runtime,
                "Состояние " + runtime + " относится к другому матчу: " + stateMatchId,
                true
        ));
    }

    /**
     * Looks at each player returned by server.m_6846_().m_11314_() who carries items counted by
     * ClassManager.taggedItemCount; players with none are skipped. Tagged items count as valid
     * only during COUNTDOWN, ACTIVE or PAUSED, and only when the player's class state belongs to
     * the current session and its loadout was applied.
     */
    private static void checkOnlinePlayers(MinecraftServer server, List<StabilityIssue> issues) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            int tagged = ClassManager.get().taggedItemCount(player);
            if (tagged == 0) {
                continue;
            }
            PlayerClassState state = PlayerClassSavedData.get(server).get(player.m_20148_()).orElse(null);
            boolean loadoutPhase = session != null && (session.phase() == MatchPhase.COUNTDOWN
                    || session.phase() == MatchPhase.ACTIVE
                    || session.phase() == MatchPhase.PAUSED);
            boolean valid = loadoutPhase
                    && state != null
                    && state.matchId().equals(session.id())
                    && state.loadoutApplied();
            // When that condition fails, all the player's tagged items are reported together as
            // orphan_items with the tagged count.
            if (!valid) {
                issues.add(new StabilityIssue(
                        StabilitySeverity.WARNING,
                        "player." + player.m_20148_() + ".orphan_items",
                        "У игрока " + player.m_36316_().getName() + " найдено посторонних матчевых предметов: " + tagged,
                        true
                ));
            } else {
                // Even with a valid loadout, items tagged for a different match id are counted
                // separately and reported as foreign_items.
                int foreign = ClassManager.get().foreignTaggedItemCount(player, session.id());
                if (foreign > 0) {
                    issues.add(new StabilityIssue(
                            StabilitySeverity.WARNING,
                            "player." + player.m_20148_() + ".foreign_items",
                            "У игрока " + player.m_36316_().getName() + " найдено предметов от другого матча: " + foreign,
                            true
                    ));
                }
            }
        }
    }

    /**
     * Private constructor, since the class exposes only static methods.
     */
    private StabilityDoctor() {
    }
}
