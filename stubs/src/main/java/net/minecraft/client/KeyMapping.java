// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only the members that the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    // Every mapping created so far, by name (such as "key.lozariszero.open_class_menu").
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Type getType() {
        return type;
    }

    public int getKey() {
        return key;
    }

    // A key goes down: counts one click and holds the mapping down until release().
    public void press() {
        down = true;
        clickCount++;
    }

    public void release() {
        down = false;
    }

    // consumeClick: true once for every click not yet consumed
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    // isDown
    public boolean m_90857_() {
        return down;
    }

    // setDown
    public void m_7249_(boolean down) {
        this.down = down;
    }

    // matches: whether a key event (GLFW key code, scan code) is this mapping's key
    public boolean m_90832_(int keyCode, int scanCode) {
        return type == InputConstants.Type.KEYSYM ? keyCode == key
                : type == InputConstants.Type.SCANCODE && scanCode == key;
    }
}
