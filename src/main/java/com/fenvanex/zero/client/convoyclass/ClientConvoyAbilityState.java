/*
 * Holds the latest ability HUD snapshot from the server plus a short-lived feedback message,
 * behind static synchronized accessors so packet handling and HUD reads see one consistent state.
 * accept replaces the snapshot on every packet, sets feedback only when the packet carries
 * non-blank text, and wipes feedback whenever the snapshot is not visible. feedback() expires the
 * message lazily once clientTick() passes its deadline.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityHudSnapshot;
import com.fenvanex.zero.network.packet.ConvoyAbilityStatePacket;

import net.minecraft.client.Minecraft;

public final class ClientConvoyAbilityState {

    private static ConvoyAbilityHudSnapshot snapshot = ConvoyAbilityHudSnapshot.hidden();
    private static String feedback = "";
    private static boolean feedbackSuccess;
    private static long feedbackUntil;

    private ClientConvoyAbilityState() {}

    public static synchronized void accept(ConvoyAbilityStatePacket packet) {
        // A null packet is treated as a request to hide, not as an error.
        snapshot = packet == null ? ConvoyAbilityHudSnapshot.hidden() : packet.snapshot();
        if (packet != null && !packet.feedback().isBlank()) {
            feedback = packet.feedback();
            feedbackSuccess = packet.feedbackSuccess();
            // Feedback stays visible for 60 game ticks
            feedbackUntil = clientTick() + 60L;
        }
        // Runs after the feedback update, so a packet carrying both feedback text and a hidden
        // snapshot leaves no feedback.
        if (!snapshot.visible()) {
            feedback = "";
            feedbackUntil = 0L;
        }
    }

    public static synchronized ConvoyAbilityHudSnapshot snapshot() {
        return snapshot;
    }

    public static synchronized String feedback() {
        // Example: feedback set at tick 100 gets deadline 160, is returned through tick 160 and
        // cleared at 161. With no level loaded clientTick() is 0, so a pending deadline keeps the
        // text.
        if (clientTick() > feedbackUntil) {
            feedback = "";
            feedbackUntil = 0L;
        }
        return feedback;
    }

    public static synchronized boolean feedbackSuccess() {
        return feedbackSuccess;
    }

    public static synchronized void clear() {
        snapshot = ConvoyAbilityHudSnapshot.hidden();
        feedback = "";
        feedbackUntil = 0L;
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 when no level is loaded.
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }
}
