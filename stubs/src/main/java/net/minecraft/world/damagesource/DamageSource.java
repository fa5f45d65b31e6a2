// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only the members that the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String msgId, Entity causingEntity, Entity directEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    // The entity responsible: a player for their own hits and for the arrows they shot.
    public Entity m_7639_() { return causingEntity; }

    // The entity that touched the victim: the player for a melee hit, the arrow for a shot.
    public Entity m_7640_() { return directEntity; }

    // Only /kill-style damage gets through invulnerability (creative mode, m_20331_).
    public boolean bypassesInvulnerability() { return "genericKill".equals(msgId); }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
