/*
 * Tracks combat during a match session and turns gun events into saved per-player statistics, kill
 * feed messages and mode eliminations. tick() advances an internal tick counter, keeps
 * CombatSavedData in step with the session roster, and every 20th tick prunes the in-memory maps.
 * The gun hooks gate firing and damage and record shots and hits, and recordHit fills a per-victim
 * damage ledger. Kills come in through recordHit, recordVanillaTaCZKill or recordExternalKill, and
 * each one ends in recordElimination, which updates stats, awards assists from the ledger, calls
 * ModeManager and notifies players. Every public instance method is synchronized, so the maps and
 * counters are only touched under the singleton's lock; prepareGunHit has to run before a kill for
 * its stored distance to be used.
 */
package com.fenvanex.zero.combat;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.runtime.ModeElimination;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.spawn.PlayerSpawnState;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;
import com.fenvanex.zero.spawn.SpawnSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CombatManager {
    /**
     * The single shared instance, reached through get(); the constructor is private.
     */
    private static final CombatManager INSTANCE = new CombatManager();

    /**
     * Outer key is the victim's UUID and inner key is the attacker's UUID. The inner LinkedHashMap
     * keeps first-hit order, so assist names come out in the order the contributors first dealt
     * damage. A victim's whole entry is dropped at each elimination, and stale contributions are
     * pruned in tick().
     */
    private final Map<UUID, Map<UUID, DamageContribution>> damageLedger = new HashMap<>();
    /**
     * For each victim, the spawn state updatedAt value that recordHit last turned into a kill, so
     * further hits against the same spawn state do not count the death again.
     */
    private final Map<UUID, Long> processedSpawnDeathUpdates = new HashMap<>();
    /**
     * For each victim, the tick of the last kill recorded by recordVanillaTaCZKill or
     * recordExternalKill; both methods drop a repeat report within 2 ticks.
     */
    private final Map<UUID, Long> processedKillTicks = new HashMap<>();
    /**
     * Distances captured by prepareGunHit for each attacker and victim pair; consumeImpactDistance
     * removes them and trusts them for 20 ticks.
     */
    private final Map<HitKey, PendingHitContext> pendingHitContexts = new HashMap<>();
    /**
     * Counts tick() calls, and every age in this class (assist window, kill dedup, pending hits)
     * is measured in these ticks; only initialize resets it.
     */
    private long tickCounter;
    /**
     * Pre-incremented before use, so the first kill after a reset gets event id 1.
     */
    private long killSequence;

    public static CombatManager get() {
        return INSTANCE;
    }

    /**
     * Resets all in-memory state; with no session the saved stats are wiped, otherwise they are
     * bound to the session id and every roster member gets a stats record.
     */
    public synchronized void initialize(MinecraftServer server) {
        tickCounter = 0L;
        killSequence = 0L;
        this.damageLedger.clear();
        this.processedSpawnDeathUpdates.clear();
        this.processedKillTicks.clear();
        this.pendingHitContexts.clear();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        CombatSavedData data = CombatSavedData.get(server);
        if (session == null) {
            data.clear();
        } else {
            data.ensureMatch(session.id());
            ensureRosterStats(data, session);
        }
    }

    /**
     * Clears only the in-memory maps; the saved data is left as it is.
     */
    public synchronized void shutdown(MinecraftServer server) {
        this.damageLedger.clear();
        this.processedSpawnDeathUpdates.clear();
        this.processedKillTicks.clear();
        this.pendingHitContexts.clear();
    }

    /**
     * Binds the saved data to the new session and restarts kill ids at 1, but keeps tickCounter
     * running, so ages stay consistent.
     */
    public synchronized void beginMatch(MinecraftServer server, MatchSession session) {
        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        ensureRosterStats(data, session);
        this.killSequence = 0L;
        this.damageLedger.clear();
        this.processedSpawnDeathUpdates.clear();
        this.processedKillTicks.clear();
        this.pendingHitContexts.clear();
    }

    public synchronized void clear(MinecraftServer server) {
        CombatSavedData.get(server).clear();
        this.killSequence = 0L;
        this.damageLedger.clear();
        this.processedSpawnDeathUpdates.clear();
        this.processedKillTicks.clear();
        this.pendingHitContexts.clear();
    }

    /**
     * The roster sync runs on every tick, while pruning runs only on multiples of 20.
     */
    public synchronized void tick(MinecraftServer server) {
        this.tickCounter++;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            // The saved data still names a match while no session exists, so it is wiped once;
            // after that matchId() is empty and this branch stops firing.
            if (CombatSavedData.get(server).matchId().isPresent()) {
                clear(server);
            }
            return;
        }

        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        ensureRosterStats(data, session);

        // For example, tick 40 goes on to prune, and ticks 41 to 59 return here.
        if (this.tickCounter % 20L != 0L) {
            return;
        }

        // The window is at least 1 tick; with a window of 200 at tick 1000, contributions last hit
        // before tick 800 are removed.
        long oldestAllowed = this.tickCounter - Math.max(1, FenvanexZeroConfig.COMBAT_ASSIST_WINDOW_TICKS.get());
        this.damageLedger.values().forEach(contributions ->
                contributions.entrySet().removeIf(entry -> entry.getValue().lastHitTick() < oldestAllowed));
        // Victims whose contributions were all pruned are dropped so the ledger does not keep
        // empty maps.
        this.damageLedger.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        // The kill dedup only looks back 2 ticks, so keeping entries for 40 ticks leaves ample
        // margin.
        this.processedKillTicks.entrySet().removeIf(entry -> this.tickCounter - entry.getValue() > 40L);
        // Uses the same 20-tick lifetime that consumeImpactDistance accepts.
        this.pendingHitContexts.entrySet().removeIf(entry -> this.tickCounter - entry.getValue().tick() > 20L);
    }

    /**
     * Only player victims are recorded; the value of attacker.m_20270_(victim), floored at 0, is
     * stored with the current tick, and a later hit on the same pair overwrites it.
     */
    public synchronized void prepareGunHit(ServerPlayer attacker, Entity hurtEntity) {
        if (!(hurtEntity instanceof ServerPlayer victim)) {
            return;
        }
        this.pendingHitContexts.put(
                new HitKey(attacker.m_20148_(), victim.m_20148_()),
                new PendingHitContext(Math.max(0.0D, attacker.m_20270_(victim)), this.tickCounter));
    }

    /**
     * Server-side fire gate: decides whether a shot from the given player must be cancelled.
     */
    public synchronized boolean shouldCancelShot(ServerPlayer shooter) {
        // Players with no server, no session or no membership are never blocked, so players
        // outside the match are unaffected.
        MinecraftServer server = shooter.m_20194_();
        if (server == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return false;
        }
        MatchMember member = session.member(shooter.m_20148_()).orElse(null);
        if (member == null) {
            return false;
        }
        // Non-participants are always blocked; participants on a team that is not playable are
        // blocked only in modes with two or more teams.
        if (member.role() != MatchRole.PARTICIPANT
                || (!member.team().playable() && session.mode().teamCount() >= 2)) {
            return true;
        }
        // No firing outside the ACTIVE phase.
        if (session.phase() != MatchPhase.ACTIVE) {
            return true;
        }
        // The final decision is left to SpawnManager's damage block for the shooter.
        return SpawnManager.get().damageBlocked(shooter);
    }

    /**
     * Returns true to cancel. The checks run in order: pairs with no match member are allowed, any
     * involvement of a member outside ACTIVE is cancelled, then roles, spawn protection and
     * friendly fire decide.
     */
    public synchronized boolean shouldCancelGunDamage(ServerPlayer attacker, Entity hurtEntity) {
        MinecraftServer server = attacker.m_20194_();
        if (server == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return false;
        }

        MatchMember attackerMember = session.member(attacker.m_20148_()).orElse(null);
        MatchMember victimMember = hurtEntity instanceof ServerPlayer victim
                ? session.member(victim.m_20148_()).orElse(null)
                : null;
        if (attackerMember == null && victimMember == null) {
            return false;
        }
        if (session.phase() != MatchPhase.ACTIVE) {
            return true;
        }

        // An attacker who is not a member or not a participant may hurt non-members but never a
        // match member.
        if (attackerMember == null || attackerMember.role() != MatchRole.PARTICIPANT) {
            return victimMember != null;
        }
        // A participant hitting a non-member, including a mob, is allowed.
        if (victimMember == null) {
            return false;
        }
        if (victimMember.role() != MatchRole.PARTICIPANT) {
            return true;
        }
        // victimMember is only non-null when hurtEntity is a ServerPlayer, so this cast holds.
        ServerPlayer victim = (ServerPlayer) hurtEntity;
        if (SpawnManager.get().damageBlocked(victim)) {
            return true;
        }
        // With friendly fire off, hits inside the same playable team are cancelled, while
        // self-damage passes. For example, two RED participants are blocked, but two players on a
        // non-playable team are not.
        return !session.mode().friendlyFire()
                && attackerMember.team().playable()
                && attackerMember.team() == victimMember.team()
                && !attacker.m_20148_().equals(victim.m_20148_());
    }

    /**
     * Counts only for active participants; the result of withShot is written back with put.
     */
    public synchronized void recordShot(ServerPlayer shooter, String gunId) {
        MinecraftServer server = shooter.m_20194_();
        if (server == null) {
            return;
        }
        MatchSession session = activeParticipantSession(server, shooter.m_20148_()).orElse(null);
        if (session == null) {
            return;
        }
        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        CombatPlayerStats stats = data.getOrCreate(shooter.m_20148_(), shooter.m_36316_().getName());
        data.put(stats.withShot(gunId, shooter.m_36316_().getName()));
    }

    /**
     * Credits the attacker's damage for any living target, sends the victim an incoming-fire cue,
     * adds to the damage ledger, and may turn the hit into a kill.
     */
    public synchronized void recordHit(ServerPlayer attacker, Entity hurtEntity, double amount, boolean headshot, String gunId) {
        MinecraftServer server = attacker.m_20194_();
        // Non-living targets are ignored entirely.
        if (server == null || !(hurtEntity instanceof LivingEntity)) {
            return;
        }
        MatchSession session = activeParticipantSession(server, attacker.m_20148_()).orElse(null);
        if (session == null) {
            return;
        }
        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        CombatPlayerStats attackerStats = data.getOrCreate(attacker.m_20148_(), attacker.m_36316_().getName());
        data.put(attackerStats.withHit(amount, gunId, attacker.m_36316_().getName()));

        // Class damage is credited for any living target, mobs included, before the player-only
        // checks.
        ClassManager.get().recordDamage(attacker, amount);
        ConvoyClassManager.get().recordPlayerDamage(attacker, amount);

        if (!(hurtEntity instanceof ServerPlayer victim)) {
            return;
        }
        MatchMember victimMember = session.member(victim.m_20148_()).orElse(null);
        if (victimMember == null || victimMember.role() != MatchRole.PARTICIPANT) {
            return;
        }
        // Self-hits and zero-damage hits send no cue; the bearing is computed from the attacker's
        // and victim's m_20185_ and m_20189_ coordinates.
        if (!attacker.m_20148_().equals(victim.m_20148_()) && amount > 0.0D) {
            FenvanexZeroNetwork.sendIncomingFire(victim,
                    IncomingFireRules.bearingDegrees(
                            attacker.m_20185_(), attacker.m_20189_(),
                            victim.m_20185_(), victim.m_20189_()),
                    IncomingFireRules.intensity(amount));
        }
        // The first hit creates a contribution; later hits go through add with the latest tick,
        // gun and headshot flag.
        Map<UUID, DamageContribution> contributions =
                this.damageLedger.computeIfAbsent(victim.m_20148_(), ignored -> new LinkedHashMap<>());
        DamageContribution previous = contributions.get(attacker.m_20148_());
        contributions.put(attacker.m_20148_(), previous == null
                ? new DamageContribution(attacker.m_20148_(), attacker.m_36316_().getName(), amount, this.tickCounter, gunId, headshot)
                : previous.add(amount, this.tickCounter, gunId, headshot, attacker.m_36316_().getName()));

        // A kill is inferred only when the victim's saved spawn state belongs to this match and is
        // WAITING or SPECTATING.
        PlayerSpawnState spawnState = SpawnSavedData.get(server).get(victim.m_20148_()).orElse(null);
        if (spawnState == null || !spawnState.matchId().equals(session.id())) {
            return;
        }
        if (spawnState.state() != SpawnLifeState.WAITING && spawnState.state() != SpawnLifeState.SPECTATING) {
            return;
        }
        // One kill per spawn state update. For example, once updatedAt 500 has been processed,
        // another hit while it is still 500 returns, and a later death with updatedAt 730 is
        // processed.
        Long processed = this.processedSpawnDeathUpdates.get(victim.m_20148_());
        if (processed != null && processed == spawnState.updatedAt()) {
            return;
        }
        processedSpawnDeathUpdates.put(victim.m_20148_(), spawnState.updatedAt());
        // Uses the distance stored by prepareGunHit if it is no more than 20 ticks old, else the
        // current m_20270_ value.
        recordElimination(
                server, session, attacker, victim, gunId, headshot,
                consumeImpactDistance(attacker.m_20148_(), victim.m_20148_(), attacker.m_20270_(victim)));
    }

    /**
     * Records the damage of a lethal hit and the resulting kill in a single call.
     */
    public synchronized void recordVanillaTaCZKill(ServerPlayer attacker, LivingEntity killedEntity,
                                                   double amount, boolean headshot, String gunId) {
        // Makes the same attacker stat and class updates as recordHit, but writes no ledger entry
        // and sends no incoming-fire cue.
        MinecraftServer server = attacker.m_20194_();
        if (server == null) {
            return;
        }
        MatchSession session = activeParticipantSession(server, attacker.m_20148_()).orElse(null);
        if (session == null) {
            return;
        }

        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        CombatPlayerStats attackerStats = data.getOrCreate(attacker.m_20148_(), attacker.m_36316_().getName());
        data.put(attackerStats.withHit(amount, gunId, attacker.m_36316_().getName()));

        ClassManager.get().recordDamage(attacker, amount);
        ConvoyClassManager.get().recordPlayerDamage(attacker, amount);

        if (!(killedEntity instanceof ServerPlayer victim)) {
            return;
        }
        // Shared dedup with recordExternalKill. For example, if the previous kill was at tick 100,
        // a report at 102 is ignored and one at 103 is recorded.
        Long previousTick = this.processedKillTicks.get(victim.m_20148_());
        if (previousTick != null && this.tickCounter - previousTick <= 2L) {
            return;
        }
        processedKillTicks.put(victim.m_20148_(), this.tickCounter);
        recordElimination(
                server, session, attacker, victim, gunId, headshot,
                consumeImpactDistance(attacker.m_20148_(), victim.m_20148_(), attacker.m_20270_(victim)));
    }

    /**
     * Records a kill reported without a gun hit; a missing or blank weapon id is recorded as "unknown".
     */
    public synchronized void recordExternalKill(ServerPlayer attacker,
                                                LivingEntity killedEntity,
                                                String weaponId) {
        // Only player victims count, and no damage stats are written.
        MinecraftServer server = attacker.m_20194_();
        if (server == null || !(killedEntity instanceof ServerPlayer victim)) {
            return;
        }
        MatchSession session = activeParticipantSession(server, attacker.m_20148_()).orElse(null);
        if (session == null) {
            return;
        }
        Long previousTick = this.processedKillTicks.get(victim.m_20148_());
        if (previousTick != null && this.tickCounter - previousTick <= 2L) {
            return;
        }
        processedKillTicks.put(victim.m_20148_(), this.tickCounter);
        // The distance comes straight from m_20270_ without consuming a pending hit context;
        // recordElimination clamps it.
        recordElimination(
                server, session, attacker, victim, weaponId == null || weaponId.isBlank() ? "unknown" : weaponId,
                false, attacker.m_20270_(victim));
    }

    /**
     * Roster members get a record created if one is missing; anyone else only gets an existing
     * record, and the result is empty with no session.
     */
    public synchronized Optional<CombatPlayerStats> stats(MinecraftServer server, UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return Optional.empty();
        }
        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        MatchMember member = session.member(playerId).orElse(null);
        if (member != null) {
            return Optional.of(data.getOrCreate(playerId, member.lastKnownName()));
        }
        return data.get(playerId);
    }

    /**
     * Roster stats are ensured first so members with no events still appear. Sorting is by kills
     * descending, then damage descending, then name ignoring case.
     */
    public synchronized List<CombatPlayerStats> leaderboard(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return List.of();
        }
        CombatSavedData data = CombatSavedData.get(server);
        data.ensureMatch(session.id());
        ensureRosterStats(data, session);
        return data.players().stream()
                .sorted(Comparator.comparingInt(CombatPlayerStats::kills).reversed()
                        .thenComparing(Comparator.comparingDouble(CombatPlayerStats::damage).reversed())
                        .thenComparing(CombatPlayerStats::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Each inner map and the outer map are copied with Map.copyOf, so callers get unmodifiable
     * maps whose iteration order is unspecified.
     */
    public synchronized Map<UUID, Map<UUID, DamageContribution>> damageLedgerSnapshot() {
        Map<UUID, Map<UUID, DamageContribution>> copy = new LinkedHashMap<>();
        this.damageLedger.forEach((victim, entries) -> copy.put(victim, Map.copyOf(entries)));
        return Map.copyOf(copy);
    }

    /**
     * Has three outcomes: suicide or a non-participant killer, team kill, and enemy kill. Each
     * outcome dispatches to the mode, publishes the kill and drops the victim's ledger.
     */
    private void recordElimination(MinecraftServer server, MatchSession session, ServerPlayer attacker, ServerPlayer victim,
                                   String gunId, boolean headshot, double distance) {
        // A victim who is not a participant only loses their ledger entry; nothing is recorded or
        // published.
        MatchMember victimMember = session.member(victim.m_20148_()).orElse(null);
        if (victimMember == null || victimMember.role() != MatchRole.PARTICIPANT) {
            this.damageLedger.remove(victim.m_20148_());
            return;
        }

        CombatSavedData data = CombatSavedData.get(server);
        CombatPlayerStats victimStats = data.getOrCreate(victim.m_20148_(), victim.m_36316_().getName());
        victimStats = victimStats.withDeath(victim.m_36316_().getName());
        ClassManager.get().recordDeath(victim);
        ConvoyClassManager.get().recordDeath(victim);

        MatchMember attackerMember = session.member(attacker.m_20148_()).orElse(null);
        boolean suicide = attacker.m_20148_().equals(victim.m_20148_());
        // Only a shared playable team makes a team kill, so players on non-playable teams are
        // never team killers.
        boolean teamKill = !suicide
                && attackerMember != null
                && attackerMember.team().playable()
                && attackerMember.team() == victimMember.team();
        // NaN, infinite and negative distances all become 0.
        double safeDistance = Math.max(0.0D, Double.isFinite(distance) ? distance : 0.0D);
        long eventId = ++this.killSequence;
        String attackerTeam = attackerMember == null ? MatchTeam.NONE.commandName() : attackerMember.team().commandName();
        // Taken from the victim's spawn state, or 0 if there is none.
        int respawnTicks = SpawnManager.get().state(server, victim.m_20148_())
                .map(PlayerSpawnState::ticksRemaining).orElse(0);
        // Recent damage the victim dealt to the killer, shown in the death recap.
        double damageToKiller = suicide ? 0.0D : recentDamage(victim.m_20148_(), attacker.m_20148_());
        // Taken from attacker.m_21223_() and floored at 0, and 0 for a suicide.
        double killerHealth = suicide ? 0.0D : Math.max(0.0D, attacker.m_21223_());
        KillFeedEvent feedEvent = new KillFeedEvent(eventId, session.id().toString(),
                attacker.m_36316_().getName(), attackerTeam,
                victim.m_36316_().getName(), victimMember.team().commandName(),
                gunId, headshot, teamKill, suicide, safeDistance);
        DeathRecap recap = new DeathRecap(eventId, session.id().toString(),
                attacker.m_36316_().getName(), attackerTeam,
                gunId, headshot, teamKill, suicide, safeDistance, damageToKiller,
                killerHealth, respawnTicks);

        // Suicides and kills by a non-member or non-participant give the victim a death plus a
        // suicide; no one gets kill credit or assists.
        if (suicide || attackerMember == null || attackerMember.role() != MatchRole.PARTICIPANT) {
            victimStats = victimStats.withSuicide(victim.m_36316_().getName());
            data.put(victimStats);
            dispatchModeElimination(server, session, attackerMember, victimMember, attacker, victim,
                    gunId, headshot, teamKill, suicide, safeDistance);
            publishElimination(server, session, victim, feedEvent, recap);
            this.damageLedger.remove(victim.m_20148_());
            return;
        }

        CombatPlayerStats attackerStats = data.getOrCreate(attacker.m_20148_(), attacker.m_36316_().getName());
        // A team kill gives the attacker withTeamKill and the victim a death, with no class kill
        // credit and no assists.
        if (teamKill) {
            attackerStats = attackerStats.withTeamKill(gunId, attacker.m_36316_().getName());
            data.put(attackerStats);

            // Team kills still go through the mode's elimination path.
            data.put(victimStats);
            dispatchModeElimination(server, session, attackerMember, victimMember, attacker, victim,
                    gunId, headshot, teamKill, suicide, safeDistance);
            publishElimination(server, session, victim, feedEvent, recap);
            this.damageLedger.remove(victim.m_20148_());
            return;
        }

        // An enemy kill credits the attacker and the class managers.
        attackerStats = attackerStats.withEnemyKill(headshot, safeDistance, gunId, attacker.m_36316_().getName());
        data.put(attackerStats);
        ClassManager.get().recordKill(attacker, headshot);
        ConvoyClassManager.get().recordKill(attacker, headshot);

        data.put(victimStats);
        // Must run before the ledger removal at the end, because awardAssists reads the victim's
        // contributions.
        awardAssists(server, session, attacker.m_20148_(), victim.m_20148_());
        dispatchModeElimination(server, session, attackerMember, victimMember, attacker, victim,
                gunId, headshot, teamKill, suicide, safeDistance);
        publishElimination(server, session, victim, feedEvent, recap);
        this.damageLedger.remove(victim.m_20148_());
    }

    private static void dispatchModeElimination(MinecraftServer server, MatchSession session,
                                                MatchMember attackerMember, MatchMember victimMember,
                                                ServerPlayer attacker, ServerPlayer victim,
                                                String gunId, boolean headshot, boolean teamKill,
                                                boolean suicide, double distance) {
        // Non-members are reported to the mode as MatchTeam.NONE.
        MatchTeam killerTeam = attackerMember == null ? MatchTeam.NONE : attackerMember.team();
        MatchTeam victimTeam = victimMember == null ? MatchTeam.NONE : victimMember.team();
        ModeManager.get().elimination(server, session, new ModeElimination(
                session.id(),
                attacker.m_20148_(), attacker.m_36316_().getName(), killerTeam,
                victim.m_20148_(), victim.m_36316_().getName(), victimTeam,
                gunId, headshot, teamKill, suicide, distance));
    }

    /**
     * The first argument is the contributor and the second the ledger's victim key; the result is
     * 0 when there is no entry or the last hit is outside the assist window.
     */
    private double recentDamage(UUID attackerId, UUID victimId) {
        Map<UUID, DamageContribution> contributions = this.damageLedger.get(victimId);
        if (contributions == null) {
            return 0.0D;
        }
        DamageContribution contribution = contributions.get(attackerId);
        if (contribution == null) {
            return 0.0D;
        }
        long oldestAllowed = this.tickCounter - Math.max(1, FenvanexZeroConfig.COMBAT_ASSIST_WINDOW_TICKS.get());
        return contribution.lastHitTick() < oldestAllowed ? 0.0D : contribution.damage();
    }

    /**
     * The kill feed goes to every connected roster member who is online, the recap goes only to
     * the victim, and then the optional chat line is sent.
     */
    private static void publishElimination(MinecraftServer server, MatchSession session,
                                           ServerPlayer victim, KillFeedEvent event, DeathRecap recap) {
        for (MatchMember member : session.roster()) {
            if (!member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                FenvanexZeroNetwork.sendKillFeed(player, event);
            }
        }
        FenvanexZeroNetwork.sendDeathRecap(victim, recap);
        broadcastKill(server, session, legacyKillMessage(event));
    }

    /**
     * Builds one of three chat forms: suicide, team kill, or the normal line with team colour
     * prefixes and an optional headshot tag.
     */
    private static String legacyKillMessage(KillFeedEvent event) {
        if (event.suicide()) {
            return "§7" + event.victimName() + " §8погиб от собственного оружия";
        }
        if (event.teamKill()) {
            return "§c" + event.killerName() + " §8убил союзника §f" + event.victimName()
                    + " §8[§7" + shortGun(event.weaponId()) + "§8]";
        }
        String head = event.headshot() ? " §6[HEADSHOT]" : "";
        return colorName(event.killerTeam()) + event.killerName()
                + " §8→ " + colorName(event.victimTeam()) + event.victimName()
                + " §8[§7" + shortGun(event.weaponId()) + "§8]" + head;
    }

    /**
     * Only the team command names "red" and "blue" get their own prefix; any other name falls to
     * the default.
     */
    private static String colorName(String team) {
        return switch (team) {
            case "red" -> "§c";
            case "blue" -> "§9";
            default -> "§f";
        };
    }

    /**
     * A contributor earns an assist when they are neither killer nor victim, hit within the
     * window, dealt at least the minimum damage, are a participant, and are not on the victim's
     * playable team. For example, with a minimum of 20 and a window of 200 at tick 1000, 35 damage
     * last dealt at tick 900 qualifies, while 15 damage, or a last hit at tick 790, does not.
     */
    private void awardAssists(MinecraftServer server, MatchSession session, UUID killerId, UUID victimId) {
        Map<UUID, DamageContribution> contributions = this.damageLedger.get(victimId);
        if (contributions == null || contributions.isEmpty()) {
            return;
        }
        long oldestAllowed = this.tickCounter - Math.max(1, FenvanexZeroConfig.COMBAT_ASSIST_WINDOW_TICKS.get());
        double minimumDamage = Math.max(0.0D, FenvanexZeroConfig.COMBAT_ASSIST_MIN_DAMAGE.get());
        CombatSavedData data = CombatSavedData.get(server);
        List<String> assistants = new ArrayList<>();
        for (DamageContribution contribution : contributions.values()) {
            if (contribution.attackerId().equals(killerId) || contribution.attackerId().equals(victimId)) {
                continue;
            }
            if (contribution.lastHitTick() < oldestAllowed || contribution.damage() < minimumDamage) {
                continue;
            }
            MatchMember member = session.member(contribution.attackerId()).orElse(null);
            // If the victim is not a member, no one gets an assist.
            MatchMember victim = session.member(victimId).orElse(null);
            if (member == null || victim == null || member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            if (member.team().playable() && member.team() == victim.team()) {
                continue;
            }
            // The saved stats are updated even for offline assistants; class credit needs the
            // player online.
            CombatPlayerStats stats = data.getOrCreate(contribution.attackerId(), contribution.attackerName());
            data.put(stats.withAssist(contribution.attackerName()));
            ServerPlayer assistantPlayer = server.m_6846_().m_11259_(contribution.attackerId());
            if (assistantPlayer != null) {
                ClassManager.get().recordAssist(assistantPlayer);
                ConvoyClassManager.get().recordAssist(assistantPlayer);
            }
            assistants.add(contribution.attackerName());
        }
        // Each assistant, looked up by their recorded name, gets an action bar listing every
        // assistant's name.
        if (!assistants.isEmpty()) {
            String joined = String.join(", ", assistants);
            for (String name : assistants) {
                ServerPlayer player = server.m_6846_().m_11255_(name);
                if (player != null) {
                    PlayerNotificationService.actionBar(player, "combat_assist", 60, 50,
                            "§bПомощь в убийстве §8| §f" + joined);
                }
            }
        }
    }

    /**
     * The context is removed whether or not it is fresh. For example, a context stored at tick 100
     * is used by a kill at tick 120, while at tick 121 the fallback applies.
     */
    private double consumeImpactDistance(UUID attackerId, UUID victimId, double fallback) {
        PendingHitContext context = this.pendingHitContexts.remove(new HitKey(attackerId, victimId));
        if (context != null && this.tickCounter - context.tick() <= 20L) {
            return context.distance();
        }
        return Math.max(0.0D, Double.isFinite(fallback) ? fallback : 0.0D);
    }

    /**
     * Gates every stat-recording method: empty unless the phase is ACTIVE and the player is a
     * participant.
     */
    private Optional<MatchSession> activeParticipantSession(MinecraftServer server, UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || session.phase() != MatchPhase.ACTIVE) {
            return Optional.empty();
        }
        MatchMember member = session.member(playerId).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT) {
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /**
     * Creates missing records so every roster member has stats even before any combat event.
     */
    private static void ensureRosterStats(CombatSavedData data, MatchSession session) {
        for (MatchMember member : session.roster()) {
            data.getOrCreate(member.playerId(), member.lastKnownName());
        }
    }

    /**
     * Controlled by the chat kill feed config switch; each line gets a fixed prefix and is
     * converted per player by LocalizedText.component.
     */
    private static void broadcastKill(MinecraftServer server, MatchSession session, String message) {
        if (!FenvanexZeroConfig.UI_CHAT_KILL_FEED.get()) {
            return;
        }
        for (MatchMember member : session.roster()) {
            if (!member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                player.m_213846_(LocalizedText.component(player, "§6LZ §8| " + message));
            }
        }
    }

    private static String color(MatchTeam team) {
        return switch (team) {
            case RED -> "§c";
            case BLUE -> "§9";
            default -> "§f";
        };
    }

    /**
     * Strips everything up to the first colon, so "mod:rifle" gives "rifle", "rifle:" stays whole,
     * and null or blank gives "unknown".
     */
    private static String shortGun(String gunId) {
        if (gunId == null || gunId.isBlank()) {
            return "unknown";
        }
        int colon = gunId.indexOf(':');
        return colon >= 0 && colon + 1 < gunId.length() ? gunId.substring(colon + 1) : gunId;
    }

    private CombatManager() {
    }

    /**
     * Record equality over both UUIDs makes this a key for each attacker and victim pair, so (A,
     * B) and (B, A) are separate entries.
     */
    private record HitKey(UUID attackerId, UUID victimId) {
    }

    private record PendingHitContext(double distance, long tick) {
    }
}
