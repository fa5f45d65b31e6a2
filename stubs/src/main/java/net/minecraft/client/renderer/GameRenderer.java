// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();
    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance();
    private final Camera mainCamera = new Camera();

    // getMainCamera
    public Camera m_109153_() {
        return mainCamera;
    }

    // the position + colour shader
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    // the line shader
    public static ShaderInstance m_172757_() {
        return RENDERTYPE_LINES;
    }
}
