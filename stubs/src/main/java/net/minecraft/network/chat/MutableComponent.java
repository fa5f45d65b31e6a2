// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only the members that the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String contents;
    private final List<ChatFormatting> style = new ArrayList<>();

    public MutableComponent(String contents) {
        this.contents = contents;
    }

    public MutableComponent m_130940_(ChatFormatting formatting) {
        style.add(formatting);
        return this;
    }

    @Override
    public String getString() {
        return contents;
    }
}
