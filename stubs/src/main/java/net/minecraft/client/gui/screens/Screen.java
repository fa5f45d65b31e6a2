// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    // Called by Minecraft.setScreen: takes the size and rebuilds the widgets through m_7856_.
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    // init
    protected void m_7856_() {
    }

    // addRenderableWidget
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    // tick, once per client tick while open
    public void m_86600_() {
    }

    // render: the widgets
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    // mouseClicked: the first widget that takes the click
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) {
            if (widget.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    // mouseScrolled
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    // keyPressed: Escape closes the screen
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }

    // keyReleased
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    // onClose
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // isPauseScreen
    public boolean m_7043_() {
        return true;
    }

    // hasControlDown
    public static boolean m_96637_() {
        // Minecraft checks the Command keys instead on macOS; this stub always checks only the two
        // Control keys.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.isKeyDown(341) || minecraft.isKeyDown(345);
    }

    // hasShiftDown
    public static boolean m_96638_() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.isKeyDown(340) || minecraft.isKeyDown(344);
    }
}
