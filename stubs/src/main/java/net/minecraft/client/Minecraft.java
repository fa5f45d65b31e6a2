// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members that the mod calls.
// The one local client: its player, level, open screen, options and input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    // The GUI-scaled window size (an 854x480 window at GUI scale 2).
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    // How far the crosshair reaches for blocks.
    private static final double PICK_RANGE = 4.5D;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    // what the crosshair points at
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final Set<Integer> heldKeys = new HashSet<>();
    private ClientPacketListener connection;
    private double mouseX = -1.0D;
    private double mouseY = -1.0D;

    // getInstance
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    // Logs the client in as the server's player: a client level for the player's level, the local
    // player in it and a connection. A client still logged in as another player logs out first.
    public void login(Player serverPlayer, String language) {
        if (f_91074_ != null) logout();
        m_91152_(null);
        languageManager.setSelected(language);
        attach(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    // The level takes the server's players first and the local player goes in after, so that a
    // client that connects before the server has placed its player still has it in the level.
    private void attach(Player serverPlayer) {
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91073_.tick();
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        f_91073_.addPlayer(f_91074_);
        connection = new ClientPacketListener(f_91074_);
        updateCamera();
    }

    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        f_91077_ = null;
        connection = null;
    }

    // One client tick, between ClientTickEvent START and END: the level and players take the
    // server's state, the camera and crosshair follow the player, the open screen ticks. A player
    // the server replaced (respawn) or moved to another level gets a new local player and level; a
    // player the server no longer has logs the client out.
    public void tick() {
        if (f_91074_ != null) {
            Player source = f_91074_.source();
            Player current = source.m_20194_() == null ? null : source.m_20194_().m_6846_().m_11259_(source.m_20148_());
            if (current == null) {
                logout();
            } else {
                if (current != source || current.m_9236_() != f_91073_.server()) attach(current);
                f_91073_.tick();
                updateCamera();
            }
        }
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    private void updateCamera() {
        f_91063_.m_109153_().setup(f_91074_, 1.0F);
        f_91077_ = f_91074_.m_19907_(PICK_RANGE, 1.0F, false);
    }

    // setScreen: closes the open screen and initialises the new one at the GUI size; null closes
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    // Draws the open screen at the last mouse position; the GuiGraphics holds the drawn text.
    public GuiGraphics renderScreen() {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91080_ != null) f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, 1.0F);
        return graphics;
    }

    // Draws the world's last stage as the level renderer does (RenderLevelStageEvent for the stage
    // after particles, from the camera) and submits the buffers; returns the text drawn in the
    // world with the place of each in the world.
    public List<MultiBufferSource.WorldText> renderWorld() {
        if (f_91074_ == null) return List.of();
        Camera camera = f_91063_.m_109153_();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), 1.0F, camera));
        renderBuffers.m_110104_().m_109911_();
        Vec3 at = camera.m_90583_();
        return renderBuffers.m_110104_().takeDrawn().stream()
                .map(text -> new MultiBufferSource.WorldText(text.text(), at.f_82479_ + text.x(), at.f_82480_ + text.y(), at.f_82481_ + text.z()))
                .toList();
    }

    // A left click at a GUI position, handled by the open screen. The cursor moves there first and a
    // frame is drawn, as on a real client, so that hover state is current when the click lands.
    public boolean click(double x, double y) {
        mouseX = x;
        mouseY = y;
        renderScreen();
        return f_91080_ != null && f_91080_.m_6375_(x, y, 0);
    }

    // A key goes down. With a screen open the screen gets the key; otherwise every key mapping on
    // that key counts a click and is held down.
    public void pressKey(InputConstants.Type type, int key) {
        if (type == InputConstants.Type.KEYSYM) heldKeys.add(key);
        if (f_91080_ != null) {
            if (type == InputConstants.Type.KEYSYM) f_91080_.m_7933_(key, 0, 0);
            return;
        }
        for (KeyMapping mapping : KeyMapping.all().values()) {
            if (mapping.getType() == type && mapping.getKey() == key) mapping.press();
        }
    }

    // The key comes up again: mappings on it are released, an open screen gets keyReleased.
    public void releaseKey(InputConstants.Type type, int key) {
        if (type == InputConstants.Type.KEYSYM) heldKeys.remove(key);
        for (KeyMapping mapping : KeyMapping.all().values()) {
            if (mapping.getType() == type && mapping.getKey() == key) mapping.release();
        }
        if (f_91080_ != null && type == InputConstants.Type.KEYSYM) f_91080_.m_7920_(key, 0, 0);
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }

    // getLanguageManager
    public LanguageManager m_91102_() {
        return languageManager;
    }

    // getCameraEntity
    public Entity m_91288_() {
        return f_91074_;
    }

    // renderBuffers
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    // getTextureManager
    public TextureManager m_91097_() {
        return textureManager;
    }

    // getConnection: null while not logged in
    public ClientPacketListener m_91403_() {
        return connection;
    }
}
