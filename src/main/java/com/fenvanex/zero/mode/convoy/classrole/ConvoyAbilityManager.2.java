package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    private final Map<UUID, Long> assaultPushUntil = new HashMap<>();
    private final Map<UUID, Integer> assaultAffected = new HashMap<>();
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    private final Set<UUID> gunnerBraced = new HashSet<>();
    private final Map<UUID, Long> gunnerSuppressionUntil = new HashMap<>();
    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    private final Set<UUID> sniperAiming = new HashSet<>();
    private final Map<UUID, Vec3> lastAbilityPosition = new HashMap<>();

    private MatchActionResult activateAssault(ServerPlayer p) {
        AbilityContext c = context(p, "assault");
        if (!c.valid()) return MatchActionResult.failure(c.problem());
        long now = p.m_284548_().m_46467_();
        long left = cooldownRemaining(p, "assault_push", now);
        if (left > 0) return MatchActionResult.failure("Боевой натиск готов через " + seconds(left) + " сек.");
        int affected = 0;
        for (MatchMember m : c.session().roster()) {
            // The caster is on its own team at distance 0. So whenever it passes the same checks,
            // it is buffed and counted like any ally.
            if (m.role() == MatchRole.PARTICIPANT && m.team() == c.member().team() && m.connected()) {
                ServerPlayer ally = c.server().m_6846_().m_11259_(m.playerId());
                if (ally == null || ally.m_284548_() != p.m_284548_() || !ally.m_6084_()
                        || ally.m_5833_() || p.m_20270_(ally) > 10.0
                ) continue;
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 140, 0, false, true, true));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 140, 0, false, true, true));
                ally.m_21195_(MobEffects.f_19597_);
                ally.m_21195_(MobEffects.f_19613_);
                PlayerNotificationService.actionBar(ally, "convoy_assault_push_target", 40, 50,
                        "§9Боевой натиск §8• §fскорость и временная защита");
                affected++;
            }
        }
        // Returning here skips the cooldown and the tracking maps, so a push that reached no one
        // costs nothing.
        if (affected <= 0) return MatchActionResult.failure("Рядом нет живых союзников");
        // The push lasts 140 ticks (7 s) and recharges after 600 ticks (30 s), counted from the
        // same game time.
        assaultPushUntil.put(p.m_20148_(), now + 140L);
        assaultAffected.put(p.m_20148_(), affected);
        setCooldown(p, "assault_push", now + 600L);
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 0.9, p.m_20189_(), 24, 1.2, 0.45, 1.2, 0.03);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.15F);
        return MatchActionResult.ok("Боевой натиск усилил бойцов: " + affected);
    }

    private MatchActionResult throwAssaultFlash(ServerPlayer p) {
        AbilityContext c = context(p, "assault");
        if (!c.valid()) return MatchActionResult.failure(c.problem());
        long now = p.m_284548_().m_46467_();
        long left = cooldownRemaining(p, "assault_flash", now);
        if (left > 0) return MatchActionResult.failure("Светошумовой заряд готов через " + seconds(left) + " сек.");
        // The flash travels at most 12 blocks along the view. With no block in the way it goes off
        // in mid-air at the full range.
        Vec3 eye = p.m_146892_(), dir = p.m_20252_(1F).m_82541_(), end = eye.m_82549_(dir.m_82490_(12.0));
        HitResult hit = p.m_284548_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // The hit point is pulled 0.12 back toward the thrower. The burst then sits in open air in
        // front of the struck face rather than on it, so the line-of-sight checks below start
        // outside the block.
        Vec3 impact = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82546_(dir.m_82490_(0.12)) : end;
        int affected = 0;
        for (MatchMember m : c.session().roster()) {
            // Only enemy participants on playable teams can be flashed, so the caster's own team
            // is never blinded.
            if (m.role() != MatchRole.PARTICIPANT || !m.connected() || !m.team().playable() || m.team() == c.member().team())
                continue;
            ServerPlayer target = c.server().m_6846_().m_11259_(m.playerId());
            if (target == null || target.m_5833_() || !target.m_6084_() || target.m_284548_() != p.m_284548_()
                    || target.m_146892_().m_82554_(impact) > 5.5
                    || SpawnManager.get().damageBlocked(target) || !visibleFromPoint(p.m_284548_(), p, impact, target.m_146892_())
            ) continue;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 35, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true, true));
            PlayerNotificationService.actionBar(target, "convoy_assault_flash_target", 20, 45,
                    "§fОслепление §8• §eШтурмовик прорвал позицию");
            affected++;
        }
        // The cooldown is spent even when nobody was caught. The assault push differs: it returns
        // before setting its cooldown when no ally qualified.
        setCooldown(p, "assault_flash", now + 480L);
        p.m_284548_().m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 24, 1.1, 0.8, 1.1, 0.08);
        p.m_284548_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11928_,
                SoundSource.PLAYERS, 1.0F, 1.45F);
        return MatchActionResult.ok(affected > 0
                ? "Светошумовой заряд подавил целей: " + affected
                : "Светошумовой заряд сработал, целей в зоне нет");
    }

    private MatchActionResult toggleGunnerBrace(ServerPlayer p) {
        AbilityContext c = context(p, "gunner");
        if (!c.valid()) return MatchActionResult.failure(c.problem());
        long now = p.m_284548_().m_46467_();
        long toggleLeft = cooldownRemaining(p, "gunner_toggle", now);
        if (toggleLeft > 0) return MatchActionResult.failure("Смена упора доступна через " + seconds(toggleLeft) + " сек.");
        // Leaving the brace needs no crouch, weapon or stability. The 20-tick toggle cooldown
        // still applies in both directions.
        if (gunnerBraced.contains(p.m_20148_())) {
            disableGunnerBrace(p, true);
            setCooldown(p, "gunner_toggle", now + 20L);
            return MatchActionResult.ok("Упор отключён");
        }
        if (!p.m_20096_() || !p.m_6047_()) return MatchActionResult.failure("Для упора присядьте на устойчивой поверхности");
        if (!holdingClassPrimary(c.server(), p, "gunner")) return MatchActionResult.failure("Возьмите основной пулемёт в руки");
        int stability = gunnerStability.getOrDefault(p.m_20148_(), 0);
        // Bracing needs 60 stability but spends none. Only suppression consumes it.
        if (stability < 60) return MatchActionResult.failure("Устойчивость: " + stability + "/60");
        gunnerBraced.add(p.m_20148_());
        ensureGunnerBrace(p);
        setCooldown(p, "gunner_toggle", now + 20L);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12011_, SoundSource.PLAYERS, 0.75F, 0.8F);
        return MatchActionResult.ok("Упор активирован: защита от отбрасывания и подавление целей");
    }

    private MatchActionResult activateGunnerSuppression(ServerPlayer p) {
        AbilityContext c = context(p, "gunner");
        if (!c.valid()) return MatchActionResult.failure(c.problem());
        long now = p.m_284548_().m_46467_();
        long left = cooldownRemaining(p, "gunner_suppression", now);
        if (left > 0) return MatchActionResult.failure("Сектор подавления готов через " + seconds(left) + " сек.");
        if (!gunnerBraced.contains(p.m_20148_())) return MatchActionResult.failure("Сначала установите пулемёт в упор");
        int stability = gunnerStability.getOrDefault(p.m_20148_(), 0);
        if (stability < 35) return MatchActionResult.failure(
                "Для подавления нужно 35% устойчивости: сейчас " + stability + "%");
        // Suppression costs 35 stability, so an entry at 35 drops to exactly 0. The 120-tick
        // window matches the 6 seconds in the reply.
        gunnerStability.put(p.m_20148_(), stability - 35);
        gunnerSuppressionUntil.put(p.m_20148_(), now + 120L);
        setCooldown(p, "gunner_suppression", now + 300L);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12312_, SoundSource.PLAYERS, 0.7F, 0.65F);
        return MatchActionResult.ok("Сектор подавления активен на 6 секунд");
    }

    private MatchActionResult activateSniperObservation(ServerPlayer p) {
        AbilityContext c = context(p, "sniper");
        if (!c.valid()) return MatchActionResult.failure(c.problem());
        long now = p.m_284548_().m_46467_();
        // An observation still running is reported before the cooldown. That way the player sees
        // the remaining active time, not the recharge.
        long activeLeft = Math.max(0L, sniperObservationUntil.getOrDefault(p.m_20148_(), 0L) - now);
        if (activeLeft > 0) return MatchActionResult.failure("Наблюдение уже активно ещё " + seconds(activeLeft) + " сек.");
        long left = cooldownRemaining(p, "sniper_observation", now);
        if (left > 0) return MatchActionResult.failure("Наблюдение готово через " + seconds(left) + " сек.");
        if (!holdingClassPrimary(c.server(), p, "sniper")) return MatchActionResult.failure("Возьмите снайперскую винтовку в руки");
        if (!sniperAiming.contains(p.m_20148_())) return MatchActionResult.failure("Сначала войдите в оптический прицел");
        if (!p.m_20096_()) return MatchActionResult.failure("Для наблюдения стабилизируйте позицию на земле");
        int focus = sniperFocus.getOrDefault(p.m_20148_(), 0);
        if (focus < 100) return MatchActionResult.failure("Фокус ещё не готов: " + focus + "%");
        // Using observation spends all focus, so the next use needs a full 100 again.
        sniperFocus.put(p.m_20148_(), 0);
        sniperObservationUntil.put(p.m_20148_(), now + 160L);
        setCooldown(p, "sniper_observation", now + 480L);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_144231_, SoundSource.PLAYERS, 0.65F, 0.75F);
        return MatchActionResult.ok("Наблюдение активно: цели в секторе прицела видны сквозь стену");
    }

    private void tickIdentityAbilities(MinecraftServer server, MatchSession session, long tick) {
        Set<UUID> seen = new HashSet<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) continue;
            ServerPlayer p = server.m_6846_().m_11259_(member.playerId());
            if (p == null) continue;
            seen.add(p.m_20148_());
            Vec3 position = p.m_20182_();
            // put returns the position stored on the previous pass. Movement is horizontal only,
            // so Y is ignored: going from (0, 64, 0) to (3, 70, 4) gives 5.0. A player with no
            // stored position counts as 0.
            Vec3 previous = lastAbilityPosition.put(p.m_20148_(), position);
            double movement = previous == null ? 0.0 : Math.sqrt(Math.pow(position.f_82479_ - previous.f_82479_, 2.0)
                    + Math.pow(position.f_82481_ - previous.f_82481_, 2.0));
            String classId = selectedClassId(server, p.m_20148_());
            // Outside the active phase, or when dead or spectating, every class falls to its
            // cleanup branch each tick. No class state carries over.
            boolean running = session.phase() == MatchPhase.ACTIVE && p.m_6084_() && !p.m_5833_();
            if (running && "scout".equals(classId)) tickScout(p, tick, movement); else {
                scoutAdrenalineUntil.remove(p.m_20148_());
                removeScoutSpeed(p);
            }
            if (running && "gunner".equals(classId)) tickGunner(p, tick, movement);
            else disableGunnerBrace(p, false);
            if (running && "sniper".equals(classId)) tickSniper(p, tick, movement); else {
                sniperObservationUntil.remove(p.m_20148_());
                sniperAiming.remove(p.m_20148_());
            }
            // An assault push stays tracked only while its owner is still assault and it hasn't expired.
            if (!"assault".equals(classId) || assaultPushUntil.getOrDefault(p.m_20148_(), 0L) <= tick) {
                assaultPushUntil.remove(p.m_20148_());
                assaultAffected.remove(p.m_20148_());
            }
        }
        // Positions are dropped for anyone not processed this pass. After a reconnect, the first
        // movement reading is therefore 0 rather than a jump.
        lastAbilityPosition.keySet().removeIf(id -> !seen.contains(id));
        // Expired entries are purged for every player, including those no longer in the roster,
        // whom the loop never reaches.
        scoutAdrenalineUntil.entrySet().removeIf(entry -> entry.getValue() <= tick);
        sniperObservationUntil.entrySet().removeIf(entry -> entry.getValue() <= tick);
    }

    private void tickScout(ServerPlayer p, long tick, double movement) {
        UUID id = p.m_20148_();
        long adrenaline = scoutAdrenalineUntil.getOrDefault(id, 0L);
        // While adrenaline lasts, momentum is frozen and the speed effect is kept on.
        if (adrenaline > tick) { ensureScoutSpeed(p); return; }
        scoutAdrenalineUntil.remove(id);
        removeScoutSpeed(p);
        // Momentum is updated only on even ticks, while movement is still the distance since the
        // previous tick.
        if (tick % 2L != 0L) return;
        int momentum = scoutMomentum.getOrDefault(id, 0);
        scoutMomentum.put(id, ConvoyAbilityRules.scoutMomentumAfterMovement(momentum, movement, p.m_20142_()));
    }


    private record AbilityContext(MinecraftServer server, MatchSession session, MatchMember member, String problem) {
        /**
         * A failed context carries null server, session and member. Callers must check valid()
         * before touching them.
         */
        static AbilityContext failure(String problem) { return new AbilityContext(null, null, null, problem); }
        /**
         * A null or blank problem means the context is usable.
         */
        boolean valid() { return problem == null || problem.isBlank(); }
    }
}
