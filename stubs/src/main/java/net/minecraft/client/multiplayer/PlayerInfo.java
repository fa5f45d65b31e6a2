// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only the members that the mod calls.
// A tab-list entry. There is no skin server, so the skin is the profile's default skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    // getSkinLocation
    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    // getModelName: "slim" or "default"
    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }
}
