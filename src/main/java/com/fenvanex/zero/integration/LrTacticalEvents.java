/*
 * Forge event listeners that apply match rules to LRTactical items and damage. Right-clicking a
 * throwable is cancelled for match participants until round combat is active. Damage from
 * LRTactical entities or melee weapons can be cancelled by the combat manager's gun rule, and hits
 * and kills that get through are recorded with a variant id. The private helpers decide who the
 * attacking player is, whether the damage belongs to LRTactical, and which id to report.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.notification.PlayerNotificationService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class LrTacticalEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onThrowableUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !LrTacticalBridge.isThrowable(event.getItemStack())
                || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT) return;
        if (!RoundManager.get().combatActive(player.m_20194_(), session)) {
            event.setCanceled(true);
            PlayerNotificationService.actionBar(player, "lrtactical_grenade_locked", 20, 30,
                    "§eГранаты доступны после начала раунда");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Only player victims are considered, and the cancel decision reuses the combat manager's
        // gun-damage rule for LRTactical damage.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker != null && lrTacticalDamage(event.getSource(), attacker)
                && CombatManager.get().shouldCancelGunDamage(attacker, victim)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        // Lowest priority with cancelled events delivered, then an early return on cancellation:
        // the hit is recorded only if it survived every other listener, using the amount as they
        // left it.
        if (event.isCanceled()) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null || !lrTacticalDamage(event.getSource(), attacker)) return;
        CombatManager.get().recordHit(attacker, event.getEntity(), event.getAmount(), false,
                damageId(event.getSource(), attacker));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // Receives cancelled events too, so a kill by LRTactical damage is recorded whether or not
        // the event is already cancelled when it arrives.
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker != null && lrTacticalDamage(event.getSource(), attacker)) {
            CombatManager.get().recordExternalKill(attacker, event.getEntity(),
                    damageId(event.getSource(), attacker));
        }
    }

    private static ServerPlayer attacker(DamageSource source) {
        // Prefers the entity credited with the damage; failing that, a projectile's owner counts.
        // Any non-player source gives null.
        if (source.m_7639_() instanceof ServerPlayer player) return player;
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer player) return player;
        return null;
    }

    private static boolean lrTacticalDamage(DamageSource source, ServerPlayer attacker) {
        // True when the direct entity has an lrtactical type or when the attacker holds an
        // LRTactical melee in the main hand; the second check applies to any damage that player
        // deals while holding it.
        return LrTacticalBridge.isLrTacticalEntity(source.m_7640_())
                || LrTacticalBridge.isMelee(attacker.m_21205_());
    }

    private static String damageId(DamageSource source, ServerPlayer attacker) {
        // Prefers the direct entity's id, then the held item's variant, and reports the generic
        // lrtactical:utility id when both are blank. variantId returns an empty string for a null
        // entity, so a source without a direct entity falls through to the held item.
        String direct = LrTacticalBridge.variantId(source.m_7640_());
        if (!direct.isBlank()) return direct;
        String held = LrTacticalBridge.variantId(attacker.m_21205_());
        return held.isBlank() ? "lrtactical:utility" : held;
    }

    private LrTacticalEvents() {}
}
