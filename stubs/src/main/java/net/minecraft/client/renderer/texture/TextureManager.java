// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: the client's textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    // register: stores the texture under a new location minecraft:dynamic/NAME_N
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int id = dynamicIds.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + id);
        textures.put(location, texture);
        return location;
    }
}
