// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members that the mod calls.
package net.minecraft.network.chat;

public interface Component {
    // The plain text: literal text, or a translatable's text in the server's language.
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
