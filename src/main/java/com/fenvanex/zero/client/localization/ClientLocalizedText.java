/*
 * Translates raw text with LocalizedText into the language string read from m_91102_ on each call.
 * text uses translate, name uses translateExact, and component wraps text's result in a Component.
 */
package com.fenvanex.zero.client.localization;

import com.fenvanex.zero.localization.LocalizedText;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientLocalizedText {
    public static String text(String raw) {
        Minecraft minecraft = Minecraft.m_91087_();
        String language = minecraft.m_91102_().m_264236_();
        return LocalizedText.translate(raw, language);
    }

    public static String name(String raw) {
        Minecraft minecraft = Minecraft.m_91087_();
        String language = minecraft.m_91102_().m_264236_();
        return LocalizedText.translateExact(raw, language);
    }

    public static Component component(String raw) {
        return Component.m_237113_(text(raw));
    }

    private ClientLocalizedText() {
    }
}
