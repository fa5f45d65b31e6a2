/*
 * Applies buy-menu packets on the client, either updating an open RadialBuyScreen in place or
 * opening a new one with the packet's snapshot and feedback.
 */
package com.fenvanex.zero.client.buy;

import com.fenvanex.zero.network.packet.BuyMenuPacket;

import net.minecraft.client.Minecraft;

public final class ClientBuyMenuState {

	public static void accept(BuyMenuPacket packet) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91080_ instanceof RadialBuyScreen screen) {
			screen.update(packet.snapshot(), packet.feedback(), packet.feedbackSuccess());
		} else {
			minecraft.m_91152_(new RadialBuyScreen(packet.snapshot(), packet.feedback(), packet.feedbackSuccess()));
		}
	}

	public static void clear() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Closes the screen only when the buy menu is current, so any other open screen is left
		// alone.
		if (minecraft.f_91080_ instanceof RadialBuyScreen) {
			minecraft.m_91152_(null);
		}
	}

	private ClientBuyMenuState() {}
}
