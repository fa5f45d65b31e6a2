/*
 * Keeps one attacker's accumulated damage as an immutable record. The constructor cleans the name,
 * damage and gun id. add returns a new record that adds only non-negative finite damage, stores
 * the latest tick, keeps the prior name and gun when the new ones are blank, and stays a headshot
 * once any hit was one.
 */
package com.fenvanex.zero.combat;

import java.util.UUID;

public record DamageContribution(
        UUID attackerId,
        String attackerName,
        double damage,
        long lastHitTick,
        String gunId,
        boolean headshot
) {
    public DamageContribution {
        attackerName = attackerName == null || attackerName.isBlank()
                ? attackerId.toString() : attackerName;
        damage = Math.max(0D, Double.isFinite(damage) ? damage : 0D);
        gunId = gunId == null || gunId.isBlank() ? "unknown" : gunId;
    }

    public DamageContribution add(double amount, long tick, String newGunId, boolean wasHeadshot, String name) {
        return new DamageContribution(attackerId,
                name == null || name.isBlank() ? attackerName : name,
                damage + Math.max(0D, Double.isFinite(amount) ? amount : 0D),
                tick,
                newGunId == null || newGunId.isBlank() ? gunId : newGunId,
                headshot || wasHeadshot);
    }
}
