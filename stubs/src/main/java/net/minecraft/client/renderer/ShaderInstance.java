// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program, known by name only.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
