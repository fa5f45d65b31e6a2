/*
 * This class collects incoming-fire indicators from packets into a deque that is kept newest
 * first. Hits from a similar bearing within a few ticks are merged into one entry. The deque never
 * holds more than MAX_INDICATORS entries, and visible() drops expired ones when it is called. All
 * of the public methods are synchronized, so accept, visible and clear share one lock on the
 * deque.
 */
package com.fenvanex.zero.client.awareness;

import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.fenvanex.zero.network.packet.IncomingFirePacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class ClientIncomingFireState {
    private static final Deque<TimedIndicator> INDICATORS = new ArrayDeque<>();
    private static final float MERGE_ANGLE_DEGREES = 24.0F;
    private static final int MERGE_WINDOW_TICKS = 6;
    private static final int MAX_INDICATORS = 8;

    public static synchronized void accept(IncomingFirePacket packet) {
        if (packet == null || !FenvanexZeroClientConfig.INCOMING_FIRE_INDICATORS_ENABLED.get()) return;

        // With no level loaded the clock reads 0.
        long now = clientTick();
        TimedIndicator merged = null;
        for (TimedIndicator existing : INDICATORS) {
            // An existing entry is merged only if it is at most 6 ticks old and within 24 degrees;
            // an entry received at tick 100 merges with a packet at tick 106 but not with one at
            // tick 107.
            if (now - existing.receivedTick() <= MERGE_WINDOW_TICKS
                    && angularDistance(existing.worldBearingDegrees(), packet.worldBearingDegrees()) <= MERGE_ANGLE_DEGREES) {
                merged = existing;
                break;
            }
        }

        if (merged != null) {
            // The merged entry moves to the front, takes the new bearing and the higher intensity,
            // and restarts its age at the current tick.
            INDICATORS.remove(merged);
            INDICATORS.addFirst(new TimedIndicator(packet.worldBearingDegrees(), Math.max(merged.intensity(), packet.intensity()), now));
        } else {
            INDICATORS.addFirst(new TimedIndicator(packet.worldBearingDegrees(), packet.intensity(), now));
        }

        // Entries are trimmed from the back, where the least recently added or merged ones sit.
        while (INDICATORS.size() > MAX_INDICATORS) {
            INDICATORS.removeLast();
        }
    }

    public static synchronized List<VisibleIndicator> visible() {
        int duration = FenvanexZeroClientConfig.INCOMING_FIRE_DURATION_TICKS.get();
        long now = clientTick();
        // Expiry happens only here; with a duration of 20, an entry received at tick 100 is still
        // listed at tick 120 and removed at tick 121.
        INDICATORS.removeIf(indicator -> now - indicator.receivedTick() > duration);
        List<VisibleIndicator> visible = new ArrayList<>(INDICATORS.size());
        for (TimedIndicator indicator : INDICATORS) {
            // The age is clamped at zero because the clock can read below receivedTick, for
            // example 0 once no level is loaded.
            int ageTicks = (int) Math.max(0L, now - indicator.receivedTick());
            visible.add(new VisibleIndicator(indicator.worldBearingDegrees(), indicator.intensity(), ageTicks, duration));
        }
        return List.copyOf(visible);
    }

    public static synchronized void clear() {
        INDICATORS.clear();
    }

    private static float angularDistance(float first, float second) {
        return Math.abs(Mth.m_14177_(first - second));
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private ClientIncomingFireState() {
    }

    private record TimedIndicator(float worldBearingDegrees, float intensity, long receivedTick) {
    }

    public record VisibleIndicator(float worldBearingDegrees, float intensity, int ageTicks, int durationTicks) {
        /**
         * Opacity falls off quadratically, so an indicator halfway through its duration shows at
         * 0.25, and a non-positive duration hides it.
         */
        public float opacity() {
            if (durationTicks <= 0) return 0.0F;
            float progress = Math.min(1.0F, (float) ageTicks / (float) durationTicks);
            float fade = 1.0F - progress;
            return fade * fade;
        }
    }
}
