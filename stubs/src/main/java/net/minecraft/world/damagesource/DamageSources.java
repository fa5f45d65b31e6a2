// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only the members that the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Sources carry just a name, not Minecraft's registered damage types.
 */
public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic", null, null); }

    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }

    public DamageSource m_269075_(Player attacker) { return new DamageSource("player", attacker, attacker); }

    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource("arrow", owner, arrow); }
}
