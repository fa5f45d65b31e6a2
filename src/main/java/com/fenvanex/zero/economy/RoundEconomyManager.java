/*
 * Keeps round-buy money for each match participant in a server-wide saved-data holder, but only
 * for sessions whose mode is round based and resolves to the ROUND_BUY equipment policy. Each
 * operation follows the same pattern: it loads the stored state for the session id, builds an
 * updated state with withPlayer or withPlayers, and writes it back with set. Lifecycle hooks
 * handle session creation, match start, joins, kills, round results and side swaps, while
 * purchase, refund and admin calls return a MatchActionResult. Round settlement keeps a loss
 * streak per team and a settled-round counter so each finished round pays out once. Every instance
 * method except supports is synchronized on the single shared instance, so these read-modify-write
 * sequences never interleave.
 */
package com.fenvanex.zero.economy;

import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.buy.BuyRules;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.mode.runtime.ModeElimination;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Match-owned round buy economy with loss-streak based loss rewards. */
public final class RoundEconomyManager {
    // Former config defaults; when a config still holds one, the current value is used instead.
    private static final int LEGACY_STARTING_MONEY = 800;
    private static final int LEGACY_LOSS_REWARD_BASE = 1400;
    private static final int LEGACY_LOSS_REWARD_MAX = 3400;
    private static final int LEGACY_DRAW_REWARD = 1400;

    /**
     * The single instance; its monitor is the lock that all synchronized methods share.
     */
    private static final RoundEconomyManager INSTANCE = new RoundEconomyManager();

    public static RoundEconomyManager get() {
        return INSTANCE;
    }

    /**
     * Keeps the state that ensure returns for this session id and adds any roster participants who
     * are missing, without resetting existing balances.
     */
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            // A session that does not use the round economy wipes the stored state, so no balances
            // remain from an earlier round-buy match.
            RoundEconomySavedData.get(server).clear();
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        data.set(ensureRoster(state, session, false));
    }

    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Starts from a fresh state rather than ensure, so whatever was stored before is discarded
        // and every participant gets startingMoney, because the lookups inside ensureRoster run on
        // an empty player map.
        data.set(ensureRoster(RoundEconomyState.fresh(session.id(), now()), session, false));
    }

    public synchronized void memberJoined(
            MinecraftServer server,
            MatchSession session,
            MatchMember member
    ) {
        // Only participants get balances; a null member or any other role is ignored.
        if (!supports(session) || member == null || member.role() != MatchRole.PARTICIPANT) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        RoundEconomyPlayerState current = state.players().get(member.playerId());
        // A first-time joiner starts with startingMoney, while a returning player keeps their
        // balance and only has their name refreshed.
        RoundEconomyPlayerState player = current == null
                ? RoundEconomyPlayerState.fresh(
                        member.playerId(),
                        member.lastKnownName(),
                        startingMoney(),
                        now()
                )
                : current.rename(member.lastKnownName(), now());
        data.set(state.withPlayer(player, now()));
    }

    public synchronized void connectionChanged(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            boolean connected
    ) {
        // Only reconnects act here. A disconnect leaves the stored balance untouched, so a
        // returning player keeps their money.
        if (connected) {
            memberJoined(server, session, member);
        }
    }

    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Uses a fresh state with resetBalances set to true, so loss streaks, the settled-round
        // counter and every participant's balance start over.
        data.set(ensureRoster(RoundEconomyState.fresh(session.id(), now()), session, true));
        if (announcementsEnabled()) {
            for (MatchMember member : session.roster()) {
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                // Players for whom the lookup returns null, and non-participants, get no start
                // notice.
                if (player != null && member.role() == MatchRole.PARTICIPANT) {
                    PlayerNotificationService.actionBar(
                            player,
                            "economy_start",
                            40,
                            60,
                            "§aСтартовый баланс: §f$" + startingMoney()
                    );
                }
            }
        }
    }

    public synchronized void elimination(
            MinecraftServer server,
            MatchSession session,
            ModeElimination elimination
    ) {
        // Only enemy kills pay. Any other kind of elimination leaves the economy unchanged.
        if (!supports(session) || elimination == null || !elimination.enemyKill()) {
            return;
        }
        MatchMember killer = session.member(elimination.killerId()).orElse(null);
        // The killer must still be in the roster as a participant on a playable team. Otherwise
        // the kill earns nothing.
        if (killer == null || killer.role() != MatchRole.PARTICIPANT || !killer.team().playable()) {
            return;
        }
        int reward = killReward(session, elimination.weaponId());
        // A zero or negative kill reward writes nothing, so no state change and no notice happen.
        if (reward <= 0) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        // If the killer has no entry yet, the fallback is a fresh balance of startingMoney, and
        // the kill is credited on top of it.
        RoundEconomyPlayerState current = player(state, killer);
        RoundEconomyPlayerState changed = current.creditKill(reward, maxMoney(), now());
        data.set(state.withPlayer(changed, now()));
        // The notice reports the actual change in balance rather than the configured reward,
        // because creditKill also receives maxMoney.
        notifyCredit(
                server,
                killer.playerId(),
                changed.money() - current.money(),
                changed.money(),
                "убийство"
        );
    }

    public synchronized void roundFinished(
            MinecraftServer server,
            MatchSession session,
            RoundState round
    ) {
        // Ignores a round that belongs to a different match id than this session.
        if (!supports(session) || round == null || !round.matchId().equals(session.id())) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Adds any missing participants before settling, so new roster members are stored along
        // with the payout.
        RoundEconomyState state = ensureRoster(data.ensure(session.id(), now()), session, false);
        // Makes settlement idempotent. For example, if lastSettledCompletedRounds is 3, a second
        // call with completedRounds 3 returns here, while a call with 4 settles round 4.
        if (round.completedRounds() <= state.lastSettledCompletedRounds()) {
            return;
        }
        MatchTeam winner = round.roundWinner();
        int redStreak = state.redLossStreak();
        int blueStreak = state.blueLossStreak();
        int redReward;
        int blueReward;
        // The winning team's streak goes through decayLossStreakAfterWin, and the loser's streak
        // is incremented first. The loser's reward is then computed from that new streak, so a
        // longer losing run feeds into the comeback payout.
        if (winner == MatchTeam.RED) {
            redStreak = RoundEconomyRules.decayLossStreakAfterWin(redStreak);
            blueStreak = RoundEconomyRules.incrementLossStreak(
                    blueStreak,
                    lossRewardBase(),
                    lossRewardStep(),
                    lossRewardMax()
            );
            redReward = roundWinReward();
            blueReward = RoundEconomyRules.lossReward(
                    blueStreak,
                    lossRewardBase(),
                    lossRewardStep(),
                    lossRewardMax()
            );
        } else if (winner == MatchTeam.BLUE) {
            blueStreak = RoundEconomyRules.decayLossStreakAfterWin(blueStreak);
            redStreak = RoundEconomyRules.incrementLossStreak(
                    redStreak,
                    lossRewardBase(),
                    lossRewardStep(),
                    lossRewardMax()
            );
            blueReward = roundWinReward();
            redReward = RoundEconomyRules.lossReward(
                    redStreak,
                    lossRewardBase(),
                    lossRewardStep(),
                    lossRewardMax()
            );
        } else {
            // Any winner other than RED or BLUE counts as a draw. Both teams get drawReward and
            // both streaks stay as they were.
            redReward = drawReward();
            blueReward = drawReward();
        }

        // Works on a copy of the player map that keeps insertion order. The stored state changes
        // only at the single set call below.
        LinkedHashMap<UUID, RoundEconomyPlayerState> updated =
                new LinkedHashMap<>(state.players());
        List<CreditNotice> notices = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            // Participants on teams that are not playable get no round money.
            if (member.role() != MatchRole.PARTICIPANT || !member.team().playable()) {
                continue;
            }
            RoundEconomyPlayerState current = updated.getOrDefault(
                    member.playerId(),
                    RoundEconomyPlayerState.fresh(
                            member.playerId(),
                            member.lastKnownName(),
                            startingMoney(),
                            now()
                    )
            );
            // RED members get redReward, and any other playable team gets blueReward.
            int reward = member.team() == MatchTeam.RED ? redReward : blueReward;
            RoundEconomyPlayerState changed = current
                    .rename(member.lastKnownName(), now())
                    .creditRound(reward, maxMoney(), now());
            updated.put(member.playerId(), changed);
            // The label reads as a win when the member's team equals the winner, as a loss when
            // the winner is some other playable team, and as a draw otherwise.
            notices.add(new CreditNotice(
                    member.playerId(),
                    changed.money() - current.money(),
                    changed.money(),
                    winner == member.team()
                            ? "победа в раунде"
                            : winner.playable() ? "поражение в раунде" : "ничья"
            ));
        }
        // Stores balances, both new streaks and this round's completedRounds as the settled mark
        // in one write, before any notices go out.
        data.set(state.withPlayers(
                updated,
                redStreak,
                blueStreak,
                round.completedRounds(),
                now()
        ));
        notices.forEach(notice -> notifyCredit(
                server,
                notice.playerId(),
                notice.credited(),
                notice.balance(),
                notice.reason()
        ));
        // The broadcast shows each team's payout and, when its streak is above zero, the current
        // streak level.
        if (announcementsEnabled()) {
            String redText = "§cКрасные §f+$" + redReward
                    + (redStreak > 0 ? " §8(камбэк-ступень " + redStreak + ")" : "");
            String blueText = "§9Синие §f+$" + blueReward
                    + (blueStreak > 0 ? " §8(камбэк-ступень " + blueStreak + ")" : "");
            MatchManager.get().announce(
                    server,
                    session,
                    "§6Экономика §8| " + redText + " §8• " + blueText
            );
        }
    }

    public synchronized MatchActionResult spend(
            MinecraftServer server,
            MatchSession session,
            UUID playerId,
            int amount,
            String reason
    ) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует раундовую экономику");
        }
        // A negative amount is rejected, but zero is allowed and succeeds without changing the
        // balance.
        if (playerId == null || amount < 0) {
            return MatchActionResult.failure("Некорректная сумма покупки");
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        RoundEconomyPlayerState current = state.players().get(playerId);
        // Unlike balance, this does not fall back to a fresh entry. Spending needs a stored
        // balance.
        if (current == null) {
            return MatchActionResult.failure("Баланс игрока не создан");
        }
        // Insufficient funds fail without any write. For example, a balance of 900 and an amount
        // of 1000 fail and report $900.
        if (current.money() < amount) {
            return MatchActionResult.failure("Недостаточно денег: $" + current.money());
        }
        RoundEconomyPlayerState changed = current.spend(amount, now());
        data.set(state.withPlayer(changed, now()));
        return MatchActionResult.ok(
                "Списано $" + amount + " за " + safeReason(reason)
                        + ". Осталось $" + changed.money()
        );
    }

    public synchronized MatchActionResult refundPurchase(
            MinecraftServer server,
            MatchSession session,
            UUID playerId,
            int amount,
            String reason
    ) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует раундовую экономику");
        }
        if (playerId == null || amount < 0) {
            return MatchActionResult.failure("Некорректная сумма возврата");
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        RoundEconomyPlayerState current = state.players().get(playerId);
        if (current == null) {
            return MatchActionResult.failure("Баланс игрока не создан");
        }
        // No funds check applies here. refundPurchase receives maxMoney, and the message reports
        // the real increase floored at zero instead of the requested amount.
        RoundEconomyPlayerState changed = current.refundPurchase(amount, maxMoney(), now());
        data.set(state.withPlayer(changed, now()));
        return MatchActionResult.ok(
                "Возвращено $" + Math.max(0, changed.money() - current.money())
                        + " за " + safeReason(reason)
                        + ". Баланс $" + changed.money()
        );
    }

    public synchronized MatchActionResult creditObjectiveTeam(
            MinecraftServer server,
            MatchSession session,
            MatchTeam team,
            int amount,
            String reason
    ) {
        if (!supports(session) || team == null || !team.playable()) {
            return MatchActionResult.failure("Командная экономика недоступна");
        }
        // A negative amount is clamped to 0, so the team still gets a write and the result still
        // reports success.
        int safeAmount = Math.max(0, amount);
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Runs ensureRoster first, so every current participant has an entry before the team loop
        // looks them up.
        RoundEconomyState state = ensureRoster(
                data.ensure(session.id(), now()),
                session,
                false
        );
        LinkedHashMap<UUID, RoundEconomyPlayerState> updated =
                new LinkedHashMap<>(state.players());
        List<CreditNotice> notices = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            // Only participants whose team equals the requested team are credited.
            if (member.role() != MatchRole.PARTICIPANT || member.team() != team) {
                continue;
            }
            RoundEconomyPlayerState current = updated.get(member.playerId());
            if (current == null) {
                continue;
            }
            RoundEconomyPlayerState changed = current.creditObjective(
                    safeAmount,
                    maxMoney(),
                    now()
            );
            updated.put(member.playerId(), changed);
            notices.add(new CreditNotice(
                    member.playerId(),
                    changed.money() - current.money(),
                    changed.money(),
                    safeReason(reason)
            ));
        }
        // Loss streaks and the settled-round counter carry over unchanged. Objective money does
        // not affect round settlement.
        data.set(state.withPlayers(
                updated,
                state.redLossStreak(),
                state.blueLossStreak(),
                state.lastSettledCompletedRounds(),
                now()
        ));
        notices.forEach(notice -> notifyCredit(
                server,
                notice.playerId(),
                notice.credited(),
                notice.balance(),
                notice.reason()
        ));
        // The message reports the clamped per-player amount, which can differ from what each
        // balance actually gained.
        return MatchActionResult.ok(
                "Команде " + team.displayName() + " начислено по $" + safeAmount
        );
    }

    public synchronized MatchActionResult setBalance(
            MinecraftServer server,
            MatchSession session,
            UUID playerId,
            String name,
            int amount
    ) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует round_buy");
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        // Unlike spend, this creates the entry with startingMoney when it is missing, then applies
        // the new name and the admin value, which receives maxMoney.
        RoundEconomyPlayerState current = state.players().getOrDefault(
                playerId,
                RoundEconomyPlayerState.fresh(playerId, name, startingMoney(), now())
        );
        RoundEconomyPlayerState changed = current
                .rename(name, now())
                .setByAdmin(amount, maxMoney(), now());
        data.set(state.withPlayer(changed, now()));
        return MatchActionResult.ok(name + ": $" + changed.money());
    }

    public synchronized MatchActionResult addBalance(
            MinecraftServer server,
            MatchSession session,
            UUID playerId,
            String name,
            int delta
    ) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует round_buy");
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = data.ensure(session.id(), now());
        RoundEconomyPlayerState current = state.players().getOrDefault(
                playerId,
                RoundEconomyPlayerState.fresh(playerId, name, startingMoney(), now())
        );
        // The delta may be negative. addByAdmin receives maxMoney, and the reply shows the stored
        // balance.
        RoundEconomyPlayerState changed = current
                .rename(name, now())
                .addByAdmin(delta, maxMoney(), now());
        data.set(state.withPlayer(changed, now()));
        // The delta is shown with an explicit sign. For example, 250 prints "(+250)" and -250
        // prints "(-250)".
        return MatchActionResult.ok(
                name + ": $" + changed.money()
                        + " (" + (delta >= 0 ? "+" : "") + delta + ")"
        );
    }

    public synchronized MatchActionResult reset(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует round_buy");
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Performs the same full reset as matchStarting, covering balances, streaks and the
        // settled counter, but sends no start notices.
        data.set(ensureRoster(
                RoundEconomyState.fresh(session.id(), now()),
                session,
                true
        ));
        return MatchActionResult.ok(
                "Экономика матча сброшена до $" + startingMoney()
        );
    }

    public synchronized MatchActionResult check(
            MinecraftServer server,
            MatchSession session
    ) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует round_buy");
        }
        // Checks the effective values after the former-default substitution. For example, a
        // startingMoney of 1000 with a maxMoney of 800 fails.
        if (startingMoney() > maxMoney()) {
            return MatchActionResult.failure("startingMoney больше maxMoney");
        }
        if (lossRewardBase() > lossRewardMax()) {
            return MatchActionResult.failure("lossRewardBase больше lossRewardMax");
        }
        // The reported player count comes from the state that ensure returns for this session.
        RoundEconomyState state = RoundEconomySavedData.get(server)
                .ensure(session.id(), now());
        return MatchActionResult.ok(
                "ECONOMY-1 готова: игроков " + state.players().size()
                        + ", старт $" + startingMoney()
                        + ", максимум $" + maxMoney()
        );
    }

    public synchronized Optional<RoundEconomyState> state(MinecraftServer server) {
        // Returns whatever is stored, which may be empty, without checking which session it
        // belongs to.
        return RoundEconomySavedData.get(server).state();
    }

    public synchronized void halftimeSidesSwapped(
            MinecraftServer server,
            MatchSession session
    ) {
        if (!supports(session)) {
            return;
        }
        // With the halftime reset turned off, a halftime swap is treated like an overtime swap:
        // the streaks trade places and balances stay.
        if (!FenvanexZeroConfig.ECONOMY_RESET_AT_HALFTIME.get()) {
            overtimeSidesSwapped(server, session);
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        RoundEconomyState state = ensureRoster(
                data.ensure(session.id(), now()),
                session,
                false
        );
        LinkedHashMap<UUID, RoundEconomyPlayerState> reset =
                new LinkedHashMap<>(state.players());
        // Resets every participant through resetForHalf with startingMoney and maxMoney. The team
        // is not checked here, unlike in round settlement.
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            RoundEconomyPlayerState current = reset.getOrDefault(
                    member.playerId(),
                    RoundEconomyPlayerState.fresh(
                            member.playerId(),
                            member.lastKnownName(),
                            startingMoney(),
                            now()
                    )
            );
            reset.put(
                    member.playerId(),
                    current
                            .rename(member.lastKnownName(), now())
                            .resetForHalf(startingMoney(), maxMoney(), now())
            );
        }
        // Both streaks drop to 0, but the settled-round counter is kept, so rounds that were
        // already paid are not paid again after the swap.
        data.set(state.withPlayers(
                reset,
                0,
                0,
                state.lastSettledCompletedRounds(),
                now()
        ));
        // Notices are sent in a second pass, after the reset state has been stored.
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                PlayerNotificationService.actionBar(
                        player,
                        "economy_halftime_reset",
                        40,
                        80,
                        "§6Смена сторон §8• §fбаланс сброшен до §a$" + startingMoney()
                );
            }
        }
    }

    // Swaps the red and blue loss streaks; balances are kept.
    public synchronized void overtimeSidesSwapped(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundEconomySavedData data = RoundEconomySavedData.get(server);
        // Unlike the halftime reset, this does not run ensureRoster, so the roster is not synced
        // here.
        RoundEconomyState state = data.ensure(session.id(), now());
        data.set(state.withPlayers(
                state.players(),
                state.blueLossStreak(),
                state.redLossStreak(),
                state.lastSettledCompletedRounds(),
                now()
        ));
    }

    public synchronized int lossStreak(
            MinecraftServer server,
            MatchSession session,
            MatchTeam team
    ) {
        // Returns 0 for unsupported sessions and for null or non-playable teams.
        if (!supports(session) || team == null || !team.playable()) {
            return 0;
        }
        RoundEconomyState state = RoundEconomySavedData.get(server)
                .ensure(session.id(), now());
        // RED reads the red streak, and any other playable team reads the blue one.
        return team == MatchTeam.RED
                ? state.redLossStreak()
                : state.blueLossStreak();
    }

    public synchronized int nextLossReward(
            MinecraftServer server,
            MatchSession session,
            MatchTeam team
    ) {
        // Previews the payout for the team's next loss using the same increment-then-reward steps
        // that roundFinished uses, but it stores nothing. An unsupported session previews from a
        // streak of 0.
        int next = RoundEconomyRules.incrementLossStreak(
                lossStreak(server, session, team),
                lossRewardBase(),
                lossRewardStep(),
                lossRewardMax()
        );
        return RoundEconomyRules.lossReward(
                next,
                lossRewardBase(),
                lossRewardStep(),
                lossRewardMax()
        );
    }

    public synchronized int balance(
            MinecraftServer server,
            MatchSession session,
            UUID playerId
    ) {
        if (!supports(session) || playerId == null) {
            return 0;
        }
        RoundEconomyState state = RoundEconomySavedData.get(server)
                .ensure(session.id(), now());
        // An unknown player reads as startingMoney through a throwaway fresh entry, so the
        // placeholder name is never stored.
        return state.players().getOrDefault(
                playerId,
                RoundEconomyPlayerState.fresh(playerId, "?", startingMoney(), now())
        ).money();
    }

    public synchronized List<RoundEconomyPlayerState> leaderboard(MinecraftServer server) {
        // Sorts by money from highest to lowest, with ties broken by name regardless of case. For
        // example, 1200 "bob", 1200 "Alice" and 900 "Carl" give Alice, bob, Carl. No stored state
        // gives an empty list.
        return RoundEconomySavedData.get(server).state()
                .map(state -> state.players().values().stream()
                        .sorted(Comparator.comparingInt(RoundEconomyPlayerState::money)
                                .reversed()
                                .thenComparing(
                                        RoundEconomyPlayerState::lastKnownName,
                                        String.CASE_INSENSITIVE_ORDER
                                ))
                        .toList())
                .orElse(List.of());
    }

    public synchronized void clear(MinecraftServer server) {
        RoundEconomySavedData.get(server).clear();
    }

    public boolean supports(MatchSession session) {
        // The null checks run in order, so a null session or mode returns false before the mode is
        // queried. Both conditions must hold: the mode is round based, and its policy is
        // ROUND_BUY.
        return session != null
                && session.mode() != null
                && session.mode().roundBased()
                && ModeEquipmentPolicies.resolve(session.mode())
                == ModeEquipmentPolicy.ROUND_BUY;
    }

    public static int startingMoney() {
        int configured = FenvanexZeroConfig.ECONOMY_STARTING_MONEY.get();
        // A configured value equal to the former default is replaced. For example, 800 becomes
        // 1000, while 900 is returned as is.
        return configured == LEGACY_STARTING_MONEY ? 1000 : configured;
    }

    public static int maxMoney() {
        return FenvanexZeroConfig.ECONOMY_MAX_MONEY.get();
    }

    public static int roundWinReward() {
        return FenvanexZeroConfig.ECONOMY_ROUND_WIN_REWARD.get();
    }

    public static int lossRewardBase() {
        int configured = FenvanexZeroConfig.ECONOMY_LOSS_REWARD_BASE.get();
        // For example, a configured 1400 becomes 1800, and any other value passes through.
        return configured == LEGACY_LOSS_REWARD_BASE ? 1800 : configured;
    }

    public static int lossRewardStep() {
        return FenvanexZeroConfig.ECONOMY_LOSS_REWARD_STEP.get();
    }

    public static int lossRewardMax() {
        int configured = FenvanexZeroConfig.ECONOMY_LOSS_REWARD_MAX.get();
        // For example, a configured 3400 becomes 3300. The remapped base and max feed both the
        // settlement and check.
        return configured == LEGACY_LOSS_REWARD_MAX ? 3300 : configured;
    }

    public static int drawReward() {
        int configured = FenvanexZeroConfig.ECONOMY_DRAW_REWARD.get();
        // For example, a configured 1400 becomes 1800, and both teams receive this amount on a
        // draw.
        return configured == LEGACY_DRAW_REWARD ? 1800 : configured;
    }

    public static int killReward() {
        // This is the global kill reward, used when no catalog item matches the weapon.
        return FenvanexZeroConfig.ECONOMY_KILL_REWARD.get();
    }

    private int killReward(MatchSession session, String weaponId) {
        // The weapon id is trimmed, so " ak " can match an item whose resolved source id is "AK",
        // because the comparison ignores case.
        String normalizedWeapon = weaponId == null ? "" : weaponId.trim();
        if (!normalizedWeapon.isEmpty() && session != null && session.mode() != null) {
            String modeId = session.mode().id();
            for (ShopItemDefinition item : ArsenalManager.catalog().values()) {
                // The first catalog item that is enabled, has a positive killReward, supports the
                // current mode id and has a matching non-blank source id decides the reward.
                if (item.enabled()
                        && item.killReward() > 0
                        && BuyRules.supportsMode(item, modeId)
                        && !item.resolvedSourceId().isBlank()
                        && item.resolvedSourceId().equalsIgnoreCase(normalizedWeapon)) {
                    return item.killReward();
                }
            }
        }
        // A blank weapon id, a session without a mode, or no matching item all fall back to the
        // global reward.
        return killReward();
    }

    public static boolean announcementsEnabled() {
        return FenvanexZeroConfig.ECONOMY_ANNOUNCEMENTS_ENABLED.get();
    }

    /**
     * Folds every participant into the state. When resetBalances is true, each one gets a fresh
     * startingMoney entry; otherwise existing entries are renamed and missing ones are created.
     * Stored players who are no longer in the roster are left in place.
     */
    private RoundEconomyState ensureRoster(
            RoundEconomyState state,
            MatchSession session,
            boolean resetBalances
    ) {
        RoundEconomyState current = state;
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            RoundEconomyPlayerState player = resetBalances
                    ? RoundEconomyPlayerState.fresh(
                            member.playerId(),
                            member.lastKnownName(),
                            startingMoney(),
                            now()
                    )
                    : current.players().getOrDefault(
                            member.playerId(),
                            RoundEconomyPlayerState.fresh(
                                    member.playerId(),
                                    member.lastKnownName(),
                                    startingMoney(),
                                    now()
                            )
                    ).rename(member.lastKnownName(), now());
            current = current.withPlayer(player, now());
        }
        return current;
    }

    private RoundEconomyPlayerState player(
            RoundEconomyState state,
            MatchMember member
    ) {
        // Returns a fresh startingMoney entry for an unknown member without storing it. The caller
        // persists it only when it writes the changed entry.
        return state.players().getOrDefault(
                member.playerId(),
                RoundEconomyPlayerState.fresh(
                        member.playerId(),
                        member.lastKnownName(),
                        startingMoney(),
                        now()
                )
        );
    }

    private void notifyCredit(
            MinecraftServer server,
            UUID playerId,
            int credited,
            int balance,
            String reason
    ) {
        // Notices are skipped when announcements are off or the credit is zero or negative, so
        // credits capped to nothing stay silent.
        if (!announcementsEnabled() || credited <= 0) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            PlayerNotificationService.actionBar(
                    player,
                    "economy_credit",
                    60,
                    60,
                    "§a+$" + credited + " §8• §7" + safeReason(reason)
                            + " §8• §f$" + balance
            );
        }
    }

    private static String safeReason(String reason) {
        // A null or blank reason is replaced by a fixed label in messages.
        return reason == null || reason.isBlank() ? "операция" : reason;
    }

    private static long now() {
        // Wall-clock epoch milliseconds, used as the timestamp for each state change.
        return Instant.now().toEpochMilli();
    }

    /**
     * Notices are collected while the loop builds the map and are sent only after the combined
     * state has been stored.
     */
    private record CreditNotice(
            UUID playerId,
            int credited,
            int balance,
            String reason
    ) {
    }

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private RoundEconomyManager() {
    }
}
