/*
 * Runs the Search and Destroy match mode as a singleton that holds no state of its own and
 * forwards each lifecycle, tick and elimination event to the round, economy, buy, bomb, radar and
 * sound managers in a fixed order. Calls into BombManager receive RoundManager's current round
 * state, or null if none exists. Readiness checks chain each manager's own check and stop at the
 * first failure. The HUD is built per viewer by copying the round HUD and adding economy, bomb and
 * site entries, with bomb details hidden from defenders. Outcome and chat results are read from
 * the final round state.
 */
package com.fenvanex.zero.mode.searchdestroy;

import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.bomb.BombSiteDefinition;
import com.fenvanex.zero.bomb.BombState;
import com.fenvanex.zero.bomb.BombStatus;
import com.fenvanex.zero.buy.BuyManager;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.mode.runtime.ModeElimination;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.mode.runtime.ModePlayerMetrics;
import com.fenvanex.zero.mode.runtime.ModeRuntime;
import com.fenvanex.zero.movement.CompetitiveMovementManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Shared through get(); every piece of match state lives in the delegated managers, so this class
 * only fixes call order and HUD composition.
 */
public final class SearchDestroyManager implements ModeRuntime {
    private static final SearchDestroyManager INSTANCE = new SearchDestroyManager();

    private SearchDestroyManager() {
    }
    public static SearchDestroyManager get() { return INSTANCE; }

    @Override public String runtimeId() { return "search_destroy"; }
    /**
     * Any of these ids selects this runtime alongside runtimeId.
     */
    @Override public Set<String> aliases() { return Set.of("search_destroy", "search_and_destroy", "snd", "bomb"); }

    @Override
    public MatchActionResult validate(MatchModeSnapshot mode) {
        // Checks run in order and the first failing one is returned, so a snapshot with both
        // respawn enabled and three teams reports only the respawn error.
        if (mode == null) return MatchActionResult.failure("Настройки раундового режима отсутствуют");
        if (!mode.roundBased()) return MatchActionResult.failure("Search and Destroy требует roundBased=true");
        if (mode.respawnEnabled()) return MatchActionResult.failure("Search and Destroy требует respawnEnabled=false");
        if (mode.teamCount() != 2) return MatchActionResult.failure("Search and Destroy требует две команды");
        if (mode.scoreLimit() <= 0) return MatchActionResult.failure("scoreLimit должен задавать число победных раундов");
        if (mode.timeLimitSeconds() <= 0) return MatchActionResult.failure("timeLimitSeconds должен задавать время раунда");
        // Only the round_buy policy passes, because the economy and buy managers this mode starts
        // rely on per-round purchasing.
        if (ModeEquipmentPolicies.resolve(mode) != ModeEquipmentPolicy.ROUND_BUY) {
            return MatchActionResult.failure("Search and Destroy требует equipmentPolicy=round_buy");
        }
        return MatchActionResult.ok("MODE-4 готов: раунды, закупка, установка, обезвреживание и взрыв");
    }

    @Override
    public void initialize(MinecraftServer server, MatchSession session) {
        // Movement, radar and sound resets come before the managers initialize, so no data from an
        // earlier match survives into this one.
        CompetitiveMovementManager.clear();
        SearchDestroyRadarManager.get().initialize();
        SearchDestroySoundManager.get().initialize();
        RoundManager.get().initialize(server, session);
        RoundEconomyManager.get().initialize(server, session);
        BuyManager.get().initialize(server, session);
        BombManager.get().initialize(server, session);
    }

    @Override
    public void sessionCreated(MinecraftServer server, MatchSession session) {
        // Repeats the same resets as initialize, so a new session also starts with cleared radar
        // and sound state.
        CompetitiveMovementManager.clear();
        SearchDestroyRadarManager.get().initialize();
        SearchDestroySoundManager.get().initialize();
        RoundManager.get().sessionCreated(server, session);
        RoundEconomyManager.get().sessionCreated(server, session);
        BuyManager.get().sessionCreated(server, session);
        BombManager.get().sessionCreated(server, session);
    }

    @Override
    public void memberJoined(MinecraftServer server, MatchSession session, MatchMember member) {
        RoundEconomyManager.get().memberJoined(server, session, member);
    }

    @Override
    public void memberRemoved(MinecraftServer server, MatchSession session, MatchMember member) {
        // BombManager is told first, with the round state as it stands before RoundManager handles
        // the removal; null is passed when no round state exists.
        BombManager.get().memberRemoved(server, session, member, RoundManager.get().state(server).orElse(null));
        RoundManager.get().memberRemoved(server, session, member);
    }

    @Override
    public void connectionChanged(MinecraftServer server, MatchSession session, MatchMember member, boolean connected) {
        // Same ordering as removal: bomb first with the current round state, then rounds, then the
        // economy.
        BombManager.get().connectionChanged(server, session, member, connected, RoundManager.get().state(server).orElse(null));
        RoundManager.get().connectionChanged(server, session, member, connected);
        RoundEconomyManager.get().connectionChanged(server, session, member, connected);
    }

    @Override
    public void matchStarting(MinecraftServer server, MatchSession session) {
        RoundManager.get().matchStarting(server, session);
        RoundEconomyManager.get().matchStarting(server, session);
        BombManager.get().matchStarting(server, session);
    }
    /**
     * Activation, pause and resume only reach RoundManager; the bomb, economy and buy managers get
     * no call for these events.
     */
    @Override public void matchActivated(MinecraftServer server, MatchSession session) {
        RoundManager.get().matchActivated(server, session);
    }
    @Override public void matchPaused(MinecraftServer server, MatchSession session) {
        RoundManager.get().matchPaused(server, session);
    }
    @Override public void matchResumed(MinecraftServer server, MatchSession session) {
        RoundManager.get().matchResumed(server, session);
    }
    @Override
    public void tick(MinecraftServer server, MatchSession session) {
        // RoundManager ticks first, so the round state handed to BombManager already includes this
        // tick's round update; sound and radar run last and see both.
        RoundManager.get().tick(server, session);
        BombManager.get().tick(server, session, RoundManager.get().state(server).orElse(null));
        SearchDestroySoundManager.get().tick(server, session);
        SearchDestroyRadarManager.get().tick(server, session);
    }

    @Override public void elimination(MinecraftServer server, MatchSession session,
                                      ModeElimination elimination) {
        // A null elimination is dropped before any manager sees it; RoundManager only receives the
        // victim id, while bomb and economy get the full record.
        if (elimination == null) return;
        BombManager.get().recordElimination(server, session, elimination);
        RoundEconomyManager.get().elimination(server, session, elimination);
        RoundManager.get().elimination(server, session, elimination.victimId());
    }

    @Override
    public MatchActionResult roundPreparing(MinecraftServer server, MatchSession session, RoundState round) {
        // The melee step through LrTacticalBridge runs only if bomb preparation succeeds;
        // otherwise the bomb failure is returned unchanged.
        MatchActionResult bomb = BombManager.get().prepareRound(server, session, round);
        if (!bomb.success()) return bomb;
        return LrTacticalBridge.prepareRoundMelee(server, session, round);
    }

    @Override
    public void roundActivated(MinecraftServer server, MatchSession session, RoundState round) {
        BombManager.get().roundActivated(server, session, round);
    }

    @Override
    public void roundFinished(MinecraftServer server, MatchSession session, RoundState round) {
        BombManager.get().roundFinished(server, session, round);
        RoundEconomyManager.get().roundFinished(server, session, round);
    }

    @Override
    public boolean roundTimeExpired(MinecraftServer server, MatchSession session, RoundState round) {
        // The result comes from BombManager alone; the round argument is not passed on.
        return BombManager.get().roundTimeExpired(server, session);
    }
    @Override
    public boolean roundEliminationMayFinish(MinecraftServer server, MatchSession session,
                                             RoundState round, MatchTeam proposedWinner) {
        // Whether eliminations may end the round with the proposed winner is decided entirely by
        // BombManager.
        return BombManager.get().eliminationMayFinish(server, session, round, proposedWinner);
    }

    @Override
    public MatchActionResult check(MinecraftServer server, MatchSession session) {
        // Mode settings are validated again here, then each manager in turn; the first failure
        // short-circuits the chain.
        MatchActionResult base = validate(session.mode());
        if (!base.success()) return base;
        MatchActionResult rounds = RoundManager.get().check(server, session);
        if (!rounds.success()) return rounds;
        MatchActionResult economy = RoundEconomyManager.get().check(server, session);
        if (!economy.success()) return economy;
        MatchActionResult buy = BuyManager.get().check(server, session);
        if (!buy.success()) return buy;
        MatchActionResult bomb = BombManager.get().check(server, session);
        if (!bomb.success()) return bomb;
        // Fails only when the lrtactical mod is loaded but its bridge is unavailable; if the mod
        // is absent the check passes.
        return IntegrationProbe.isLoaded("lrtactical") && !LrTacticalBridge.available()
                ? MatchActionResult.failure(LrTacticalBridge.status())
                : MatchActionResult.ok("Search & Destroy, SOUND-1 и LRTactical готовы");
    }

    @Override
    public ModeHudState hudState(MinecraftServer server, MatchSession session) {
        // With no viewer there is no money counter, and the viewer counts as neither attacker nor
        // bomb actor, so bomb details follow the defender view.
        return hudState(server, session, null);
    }

    @Override
    public ModeHudState hudState(MinecraftServer server, MatchSession session, UUID viewerId) {
        ModeHudState base = RoundManager.get().hudState(server, session);
        // Copies are made so that the entries added below do not change the maps held by the round
        // HUD state.
        LinkedHashMap<String, Integer> counters = new LinkedHashMap<>(base.counters());
        LinkedHashMap<String, String> labels = new LinkedHashMap<>(base.labels());
        // Loss streaks fall back to 0 when the economy has no state for this server.
        counters.put("red_loss_streak", RoundEconomyManager.get().state(server)
                .map(value -> value.redLossStreak()).orElse(0));
        counters.put("blue_loss_streak", RoundEconomyManager.get().state(server)
                .map(value -> value.blueLossStreak()).orElse(0));
        if (viewerId != null) {
            counters.put("money", RoundEconomyManager.get().balance(server, session, viewerId));
        }
        BombState bomb = BombManager.get().state(server).orElse(null);
        MatchMember viewer = viewerId == null ? null : session.member(viewerId).orElse(null);
        // The attacking team comes from the round HUD's attackers label; a missing or unknown
        // label yields NONE, and no viewer counts as an attacker.
        boolean viewerAttacks = viewer != null && viewer.team() == baseTeam(labels, "attackers");
        // True only for the player recorded as the bomb's current actor, so that player sees their
        // own progress whichever team they are on.
        boolean viewerActs = bomb != null && viewerId != null && viewerId.equals(bomb.actorId());
        boolean armedBomb = bomb != null && bomb.armed();
        boolean resolvedBomb = bomb != null && (bomb.status() == BombStatus.DEFUSED
                || bomb.status() == BombStatus.EXPLODED);
        // An armed, defused or exploded bomb is treated as public knowledge, so its status is
        // shown to every viewer.
        boolean publicBombState = armedBomb || resolvedBomb;
        boolean revealExactSite = BombInformationRules.revealExactSite(bomb != null, viewerAttacks);
        boolean highlightActiveSite = BombInformationRules.highlightActiveSite(bomb != null, viewerAttacks);
        labels.put("equipment_policy", "round_buy");
        labels.put("economy", "enabled");
        boolean revealStatus = viewerAttacks || viewerActs || publicBombState;
        // A defender sees "hidden" until the bomb is armed or resolved. While a defuse is in
        // progress, everyone except the defuser sees the planted id. For example, an attacker
        // watching a defuse reads planted, and only the defuser reads defusing.
        String visibleStatus = bomb == null ? "unassigned"
                : !revealStatus ? "hidden"
                : bomb.status() == BombStatus.DEFUSING && !viewerActs
                ? BombStatus.PLANTED.id() : bomb.status().id();
        labels.put("bomb_state", visibleStatus);
        labels.put("bomb_role", viewerAttacks ? "attack" : "defend");
        // The carrier name goes to attackers only; an empty string means no carrier is known or
        // shown.
        labels.put("bomb_carrier", bomb == null || bomb.carrierId() == null || !viewerAttacks ? ""
                : session.member(bomb.carrierId()).map(MatchMember::lastKnownName).orElse(""));
        labels.put("bomb_site", bomb == null || !revealExactSite ? "" : bomb.siteId());
        labels.put("bomb_timer_mode", BombInformationRules.hideBombTimer(armedBomb, viewerAttacks)
                ? "hidden" : "visible");
        // The actor name and, below, the progress value are shown to the actor, or to attackers
        // while a plant is underway; everyone else gets an empty name and 0 progress.
        labels.put("bomb_actor", bomb == null || bomb.actorId() == null
                || !(viewerActs || (viewerAttacks && bomb.status() == BombStatus.PLANTING)) ? ""
                : session.member(bomb.actorId()).map(MatchMember::lastKnownName).orElse(""));
        counters.put("bomb_round", bomb == null ? 0 : bomb.roundNumber());
        counters.put("bomb_progress", bomb == null || !(viewerActs || (viewerAttacks
                && bomb.status() == BombStatus.PLANTING)) ? 0 : bomb.progressPermille());
        // A hidden fuse reads as 0 ticks, the same value as no bomb at all.
        counters.put("bomb_fuse_ticks", bomb == null || !BombInformationRules.revealFuse(
                armedBomb, viewerAttacks) ? 0 : bomb.fuseTicks());
        // Resolves the viewer to a server player and stores 1 if BombManager reports a defuse kit,
        // otherwise 0.
        counters.put("bomb_has_kit", viewerId != null
                && BombManager.get().hasDefuseKit(server.m_6846_().m_11259_(viewerId)) ? 1 : 0);
        // The objective dimension label is added only when the arena is registered.
        ArenaRuntimeRegistry.get(session.arenaId()).ifPresent(arena -> labels.put(
                "objective.dimension", arena.dimension().m_135782_().toString()));

        // Each bomb site gets its own zone entry set; only the site holding the bomb, and only
        // when highlighting is allowed for this viewer, is marked active.
        for (BombSiteDefinition site : BombManager.get().sites(server, session)) {
            putSite(site, bomb, highlightActiveSite, baseTeam(labels, "attackers"), counters, labels);
        }
        // Radar entries are appended after the bomb and site entries, into the same maps.
        SearchDestroyRadarManager.get().appendHud(server, session, viewerId, counters, labels);

        // Attackers see the site name of an armed or planting bomb. Defenders see only a generic
        // armed message and nothing about an unarmed plant. Every other case keeps the round
        // headline.
        String headline = armedBomb
                ? viewerAttacks
                    ? "БОМБА • " + bomb.siteId().toUpperCase(Locale.ROOT)
                    : "БОМБА УСТАНОВЛЕНА"
                : bomb != null && bomb.status() == BombStatus.PLANTING && viewerAttacks
                ? "УСТАНОВКА • " + bomb.siteId().toUpperCase(Locale.ROOT)
                : base.headline();
        // Overtime, or a positive force_test counter, keeps the round detail text. Otherwise the
        // text depends on whether the bomb is armed and whether the viewer attacks.
        String detail = base.overtime() || counters.getOrDefault("force_test", 0) > 0 ? base.detail()
                : armedBomb ? viewerAttacks
                    ? "Удерживайте установленную бомбу"
                    : "Найдите и обезвредьте бомбу"
                    : viewerAttacks ? "Доставьте бомбу на A или B"
                    : "Защищайте площадки A и B";
        return new ModeHudState(base.runtimeId(), base.stateId(), headline, detail,
                base.overtime(), counters, labels);
    }

    @Override
    public Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        RoundState state = RoundManager.get().state(server).orElse(null);
        // There is no outcome until the round state reaches MATCH_FINISHED.
        if (state == null || state.phase() != RoundPhase.MATCH_FINISHED) return Optional.empty();
        MatchTeam winner = state.roundWinner();
        // A winner that is not a playable team is reported as a draw.
        boolean draw = !winner.playable();
        BombManager.Mvp mvp = BombManager.get().mvp(server, session).orElse(null);
        // Without an MVP, the outcome carries a null player id and an empty name.
        return Optional.of(new ModeOutcome(runtimeId(), winner, draw,
                state.redRounds(), state.blueRounds(), state.endReason(),
                mvp == null ? null : mvp.playerId(), mvp == null ? "" : mvp.name()));
    }

    @Override public ModePlayerMetrics playerMetrics(MinecraftServer server, MatchSession session, UUID playerId) {
        return BombManager.get().metrics(server, playerId);
    }
    @Override public void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
        // The reason is passed to RoundManager so it can settle the round state before the match
        // ends.
        RoundManager.get().resolveBeforeMatchFinish(server, session, reason);
    }

    @Override
    public void broadcastResults(MinecraftServer server, MatchSession session) {
        RoundState state = RoundManager.get().state(server).orElse(null);
        // Nothing is announced without a round state. Otherwise the message shows the winner's
        // name in the team colour, or a draw, followed by red rounds then blue rounds.
        if (state == null) return;
        String result = state.roundWinner().playable()
                ? state.roundWinner().chatColor() + "§lПОБЕДА: " + state.roundWinner().displayName()
                : "§e§lНИЧЬЯ";
        MatchManager.get().announceImportant(server, session,
                "§6§lРАУНДОВЫЙ МАТЧ §8| " + result + " §8| §c" + state.redRounds()
                        + " §8: §9" + state.blueRounds());
    }

    /**
     * Clearing resets movement, sound and radar, then bomb, buy, economy and rounds.
     */
    @Override public void clear(MinecraftServer server) {
        CompetitiveMovementManager.clear();
        SearchDestroySoundManager.get().clear();
        SearchDestroyRadarManager.get().clear();
        BombManager.get().clear(server);
        BuyManager.get().clear(server);
        RoundEconomyManager.get().clear(server);
        RoundManager.get().clear(server);
    }

    /**
     * Reads a team name from the labels; an absent key or an unrecognised name yields
     * MatchTeam.NONE.
     */
    private static MatchTeam baseTeam(LinkedHashMap<String, String> labels, String key) {
        return MatchTeam.fromCommandName(labels.getOrDefault(key, "none")).orElse(MatchTeam.NONE);
    }

    /**
     * Writes the zone.site_<id> keys for one site. Owner is always none and the red and blue
     * counts are always 0, since bomb sites have no team ownership.
     */
    private static void putSite(BombSiteDefinition site, BombState bomb, boolean highlightActiveSite,
                                MatchTeam attackers,
                                LinkedHashMap<String, Integer> counters,
                                LinkedHashMap<String, String> labels) {
        String prefix = "zone.site_" + site.siteId();
        boolean activeSite = bomb != null && site.siteId().equals(bomb.siteId()) && highlightActiveSite;
        labels.put(prefix + ".id", "site_" + site.siteId());
        labels.put(prefix + ".name", site.displayName());
        labels.put(prefix + ".short", site.shortLabel());
        labels.put(prefix + ".owner", "none");
        labels.put(prefix + ".attacker", activeSite ? attackers.commandName() : "none");
        // On the active site, a plant shows capturing_ plus the attacker command name, an armed
        // bomb shows contested, and any other status shows neutral; inactive sites are always
        // neutral.
        labels.put(prefix + ".phase", activeSite
                ? (bomb.status() == BombStatus.PLANTING
                ? "capturing_" + attackers.commandName()
                : bomb.armed() ? "contested" : "neutral") : "neutral");
        labels.put(prefix + ".shape", "cylinder");
        counters.put(prefix + ".progress", activeSite ? bomb.progressPermille() : 0);
        counters.put(prefix + ".red", 0);
        counters.put(prefix + ".blue", 0);
        // Centre coordinates, radius and height are sent as whole hundredths, so a centre x of 2.5
        // becomes 250.
        counters.put(prefix + ".x100", scaled(site.center().f_82479_));
        counters.put(prefix + ".y100", scaled(site.center().f_82480_));
        counters.put(prefix + ".z100", scaled(site.center().f_82481_));
        counters.put(prefix + ".radius100", scaled(site.radius()));
        counters.put(prefix + ".height100", scaled(site.height()));
    }

    /**
     * Non-finite values become 0. Other values are multiplied by 100, rounded and clamped to the
     * int range. For example 12.34 gives 1234, and 3e7 would give 3e9, which clamps to 2147483647.
     */
    private static int scaled(double value) {
        if (!Double.isFinite(value)) return 0;
        return (int) Math.max(Integer.MIN_VALUE,
                Math.min(Integer.MAX_VALUE, Math.round(value * 100.0)));
    }

}
