// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: only the members that the mod calls.
// A player without a custom skin gets one of two default skins, picked by the UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation WIDE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    // getDefaultSkin
    public static ResourceLocation m_118627_(UUID id) {
        return slim(id) ? SLIM : WIDE;
    }

    // getSkinModelName: "slim" or "default"
    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
