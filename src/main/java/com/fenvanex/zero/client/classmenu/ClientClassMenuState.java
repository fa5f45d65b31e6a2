/*
 * Keeps the most recent class-menu packet on the client and routes it by selection mode: modes
 * starting with convoy_ go to ConvoyClassSelectionScreen, ready_only goes to ReadyLobbyScreen, and
 * every other mode goes to ClassSelectionScreen. If a screen of the matching type is already
 * shown, it is updated in place; otherwise a new one replaces whatever is open. clear() resets the
 * stored state and closes any of those three screens.
 */
package com.fenvanex.zero.client.classmenu;

import com.fenvanex.zero.client.convoyclass.ConvoyClassSelectionScreen;
import com.fenvanex.zero.client.ready.ReadyLobbyScreen;
import com.fenvanex.zero.network.packet.ClassMenuPacket;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;

import net.minecraft.client.Minecraft;

public final class ClientClassMenuState {
    /**
     * Null before the first packet and after clear(); snapshot() returns it as is.
     */
    private static ClassMenuSnapshot snapshot;
    private static String feedback = "";
    private static boolean feedbackSuccess = true;

    private ClientClassMenuState() {
    }

    public static void accept(ClassMenuPacket packet) {
        snapshot = packet.snapshot();
        feedback = packet.feedback();
        feedbackSuccess = packet.feedbackSuccess();

        Minecraft minecraft = Minecraft.m_91087_();
        // The checks run in order and each branch returns, so exactly one screen type handles each
        // packet.
        if (snapshot.selectionMode().startsWith("convoy_")) {
            if (minecraft.f_91080_ instanceof ConvoyClassSelectionScreen screen) {
                screen.update(snapshot, feedback, feedbackSuccess);
            } else {
                minecraft.m_91152_(new ConvoyClassSelectionScreen(
                        snapshot,
                        feedback,
                        feedbackSuccess
                ));
            }
            return;
        }

        if ("ready_only".equals(snapshot.selectionMode())) {
            if (minecraft.f_91080_ instanceof ReadyLobbyScreen screen) {
                screen.update(snapshot, feedback, feedbackSuccess);
            } else {
                minecraft.m_91152_(new ReadyLobbyScreen(
                        snapshot,
                        feedback,
                        feedbackSuccess
                ));
            }
            return;
        }

        if (minecraft.f_91080_ instanceof ClassSelectionScreen screen) {
            screen.update(snapshot, feedback, feedbackSuccess);
        } else {
            minecraft.m_91152_(new ClassSelectionScreen(
                    snapshot,
                    feedback,
                    feedbackSuccess
            ));
        }
    }

    public static void clear() {
        snapshot = null;
        feedback = "";
        feedbackSuccess = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the three menu screens are closed; any other open screen is left alone.
        if (minecraft.f_91080_ instanceof ClassSelectionScreen
                || minecraft.f_91080_ instanceof ConvoyClassSelectionScreen
                || minecraft.f_91080_ instanceof ReadyLobbyScreen) {
            minecraft.m_91152_(null);
        }
    }

    public static ClassMenuSnapshot snapshot() {
        return snapshot;
    }
}
