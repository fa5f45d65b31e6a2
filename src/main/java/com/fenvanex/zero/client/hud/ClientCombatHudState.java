/*
 * Keeps the client's recent kill-feed events and its latest death recap for one match, each tagged
 * with the tick it arrived on, so the HUD can show and fade them. Incoming events are checked
 * against activeMatchId, which onHudSnapshot sets; a change of match or a hidden snapshot wipes
 * everything stored. visibleKills and visibleDeath work out ages against the configured durations
 * on each call and drop expired entries as they go. Every public method synchronizes on the class,
 * so the shared static state is only touched under one lock.
 */
package com.fenvanex.zero.client.hud;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.combat.DeathRecap;
import com.fenvanex.zero.combat.KillFeedEvent;
import com.fenvanex.zero.hud.HudSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

public final class ClientCombatHudState {
    /**
     * Newest kill sits at the front; trimToLimit evicts from the tail, so the oldest entries go
     * first once killFeedMaxEntries is exceeded.
     */
    private static final Deque<TimedKill> KILLS = new ArrayDeque<>();
    private static TimedDeath death;
    /**
     * While this is empty no match is bound, and events for any non-blank match id are accepted.
     */
    private static String activeMatchId = "";

    public static synchronized void accept(KillFeedEvent event) {
        if (event == null || event.matchId().isBlank()) return;
        if (!activeMatchId.isBlank() && !activeMatchId.equals(event.matchId())) return;
        long tick = clientTick();
        // An event whose eventId matches a stored one replaces it, moving it to the front with a
        // fresh tick instead of adding a duplicate.
        KILLS.removeIf(existing -> existing.event().eventId() == event.eventId());
        KILLS.addFirst(new TimedKill(event, tick));
        trimToLimit();
    }

    public static synchronized void accept(DeathRecap recap) {
        if (recap == null || recap.matchId().isBlank()) return;
        if (!activeMatchId.isBlank() && !activeMatchId.equals(recap.matchId())) return;
        // Only one recap is kept; a newer one overwrites the earlier one and restarts its age.
        death = new TimedDeath(recap, clientTick());
    }

    public static synchronized void onHudSnapshot(HudSnapshot snapshot) {
        // A hidden snapshot maps to the empty match id, so hiding the HUD counts as a match change
        // below.
        String nextMatch = snapshot.visible() ? snapshot.matchId() : "";
        if (!activeMatchId.equals(nextMatch)) {
            activeMatchId = nextMatch;
            KILLS.clear();
            death = null;
            // Returning here skips the lifeState check on the first snapshot of a new match; the
            // recap was just dropped anyway.
            return;
        }
        // Reached only when nextMatch equals activeMatchId, so for a hidden snapshot both are
        // empty and clear resets the same fields again.
        if (!snapshot.visible()) {
            clear();
            return;
        }
        // Once the player is alive or protected again, the recap lasts at most 30 ticks after it
        // arrived; received at tick 100 and alive at tick 131 gives age 31, so it is dropped.
        if (death != null && ("alive".equals(snapshot.lifeState()) || "protected".equals(snapshot.lifeState()))) {
            long age = Math.max(0L, clientTick() - death.receivedTick());
            if (age > 30L) {
                death = null;
            }
        }
    }

    public static synchronized List<VisibleKill> visibleKills() {
        prune();
        int duration = EffectiveClientConfig.killFeedDurationTicks();
        long now = clientTick();
        List<VisibleKill> result = new ArrayList<>();
        for (TimedKill timed : KILLS) {
            // Clamped at 0 so a tick value that went backwards, such as clientTick falling to 0,
            // never yields a negative age.
            long age = Math.max(0L, now - timed.receivedTick());
            // Uses the same cutoff as prune: ages 0 up to and including duration are shown.
            if (age <= duration) {
                result.add(new VisibleKill(timed.event(), (int) age, duration));
            }
        }
        return List.copyOf(result);
    }

    public static synchronized Optional<VisibleDeath> visibleDeath() {
        if (death == null) return Optional.empty();
        int duration = EffectiveClientConfig.deathRecapMaxDurationTicks();
        long age = Math.max(0L, clientTick() - death.receivedTick());
        // The first call after deathRecapMaxDurationTicks clears the recap, so later calls return
        // empty at once.
        if (age > duration) {
            death = null;
            return Optional.empty();
        }
        // Age is capped at Integer.MAX_VALUE before narrowing to int.
        return Optional.of(new VisibleDeath(death.recap(), (int) Math.min(Integer.MAX_VALUE, age)));
    }

    public static synchronized void clear() {
        KILLS.clear();
        death = null;
        activeMatchId = "";
    }

    private static void prune() {
        int duration = EffectiveClientConfig.killFeedDurationTicks();
        long now = clientTick();
        // Entries with a negative age, from a tick that went backwards, are kept rather than
        // removed.
        KILLS.removeIf(timed -> now - timed.receivedTick() > duration);
        trimToLimit();
    }

    private static void trimToLimit() {
        int limit = EffectiveClientConfig.killFeedMaxEntries();
        while (KILLS.size() > limit) KILLS.removeLast();
    }

    /**
     * Returns 0 when f_91073_ is null, so ticks stored in that state all read as 0.
     */
    private static long clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private ClientCombatHudState() {
    }

    private record TimedKill(KillFeedEvent event, long receivedTick) {
    }

    private record TimedDeath(DeathRecap recap, long receivedTick) {
    }

    public record VisibleKill(KillFeedEvent event, int ageTicks, int durationTicks) {
        public float opacity() {
            // The fade span is a quarter of the duration clamped to 10..30 ticks, and opacity
            // falls linearly over it; duration 100 gives fadeTicks 25 and fadeStart 75, so age 90
            // gives 10/25 = 0.4.
            int fadeTicks = Math.min(30, Math.max(10, durationTicks / 4));
            int fadeStart = Math.max(0, durationTicks - fadeTicks);
            if (ageTicks <= fadeStart) return 1.0F;
            return Math.max(0.0F, (durationTicks - ageTicks) / (float) fadeTicks);
        }
    }

    public record VisibleDeath(DeathRecap recap, int ageTicks) {
    }
}
