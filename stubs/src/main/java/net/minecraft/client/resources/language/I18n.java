// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only the members that the mod calls.
// Translates through the client's selected language (see Language).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class I18n {
    // get: the translation of the key formatted with the arguments, or the key itself when missing
    public static String m_118938_(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    // The text a Component shows on this client: a translatable one in the client's language.
    public static String plain(Component component) {
        if (component instanceof MutableComponent mutable && mutable.translationKey() != null) {
            return m_118938_(mutable.translationKey());
        }
        return component == null ? "" : component.getString();
    }

    public static boolean exists(String key) {
        return table().containsKey(key);
    }

    private static Map<String, String> table() {
        return Language.table(Minecraft.m_91087_().m_91102_().m_264236_());
    }
}
