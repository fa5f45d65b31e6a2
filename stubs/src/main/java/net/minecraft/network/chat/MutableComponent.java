// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only the members that the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String contents;
    private String translationKey;
    private final List<ChatFormatting> style = new ArrayList<>();

    public MutableComponent(String contents) {
        this.contents = contents;
    }

    static MutableComponent translatable(String key) {
        MutableComponent component = new MutableComponent(key);
        component.translationKey = key;
        return component;
    }

    // The key of a translatable component, null for literal text.
    public String translationKey() {
        return translationKey;
    }

    public MutableComponent m_130940_(ChatFormatting formatting) {
        style.add(formatting);
        return this;
    }

    @Override
    public String getString() {
        // Always the en_us table here; Minecraft reads the loaded Language, which a client sets to
        // its chosen language.
        return translationKey == null ? contents : Language.table("en_us").getOrDefault(translationKey, translationKey);
    }
}
