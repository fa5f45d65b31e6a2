// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager: the client's selected language.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    // getSelected: the language code, such as "en_us"
    public String m_264236_() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
