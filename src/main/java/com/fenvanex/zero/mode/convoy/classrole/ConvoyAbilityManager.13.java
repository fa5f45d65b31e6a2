package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
    private record RevealKey(MatchTeam viewerTeam, UUID targetId) {
    }

    private record DownedAlly(UUID matchId, UUID playerId, MatchTeam team, String playerName, String dimension,
            Vec3 position, float yaw, float pitch, long createdAt, long expiresAt) {
    }

    private record AbilityPressKey(UUID playerId, ConvoyAbilityChannel channel) {
    }


    private final Map<UUID, Long> revealBlockedUntil = new HashMap<>();
    private final Map<RevealKey, Long> revealUntil = new HashMap<>();
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    private final Map<UUID, Set<UUID>> lastRevealPayload = new HashMap<>();
    private final Map<UUID, Long> lastDisguiseRevision = new HashMap<>();
    private long disguiseRevision = 1L;
    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    private final Map<AbilityPressKey, Long> pressedSince = new HashMap<>();
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    private final Map<UUID, Long> scoutStealthUntil = new HashMap<>();
    private final Map<UUID, Long> assaultPushUntil = new HashMap<>();
    private final Map<UUID, DemolitionChargeType> demolitionChargeType = new HashMap<>();
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    private final Set<UUID> gunnerBraced = new HashSet<>();
    private final Map<UUID, Long> gunnerSuppressionUntil = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastSaboteurs = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastCharges = new HashMap<>();
    private final Map<UUID, Long> cleanerScanResultUntil = new HashMap<>();
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastDevices = new HashMap<>();

    private void markDisguiseChanged() {
        this.disguiseRevision++;
        // Revisions run from 1 up to Long.MAX_VALUE - 1. On wrap the stored per-viewer revisions
        // are cleared, because an old stored value could otherwise match a later revision and make
        // syncDisguises skip a viewer that needs the new list.
        if (this.disguiseRevision == Long.MAX_VALUE) {
            this.disguiseRevision = 1L;
            this.lastDisguiseRevision.clear();
        }
    }

    private void syncDisguises(MinecraftServer server, MatchSession session) {
        if (session == null) return;
        for (MatchMember viewerMember : session.roster()) {
            if (!viewerMember.connected()) continue;
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerMember.playerId());
            // A viewer is skipped only when its stored revision equals the current one.
            // Long.MIN_VALUE never matches a live revision, so a viewer with no stored value
            // always receives a send.
            if (viewer == null || this.lastDisguiseRevision.getOrDefault(viewerMember.playerId(), Long.MIN_VALUE) == this.disguiseRevision)
                continue;
            List<ConvoyDisguisePacket.Entry> entries = new ArrayList<>();
            // Spectators and members of teams that are not playable get an empty list, which
            // clears anything shown before.
            if (viewerMember.role() == MatchRole.PARTICIPANT && viewerMember.team().playable()) {
                for (Map.Entry<UUID, DisguiseSnapshot> entry : this.disguises.entrySet()) {
                    MatchMember saboteurMember = session.member(entry.getKey()).orElse(null);
                    if (saboteurMember != null && saboteurMember.role() == MatchRole.PARTICIPANT && saboteurMember.connected()
                            && saboteurMember.team().playable() && saboteurMember.team() != viewerMember.team()) {
                        entries.add(entry.getValue().toPacket(entry.getKey()));
                    }
                }
            }
            // Entries are sorted by the target id string so the packet order does not depend on
            // HashMap iteration.
            entries.sort(Comparator.comparing(entry -> entry.targetId().toString()));
            FenvanexZeroNetwork.sendConvoyDisguises(viewer, entries);
            // The revision is recorded only after the send, so a viewer skipped as null or
            // disconnected is retried on a later sync.
            this.lastDisguiseRevision.put(viewerMember.playerId(), this.disguiseRevision);
        }
    }

    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    private final Set<UUID> sniperAiming = new HashSet<>();

    private void revealTarget(MinecraftServer server, MatchSession session, MatchTeam viewerTeam, ServerPlayer target,
                              long until, boolean breakDisguise) {
        if (target == null || viewerTeam == null || !viewerTeam.playable()) return;
        // The disguise is cleared before the reveal is stored and synced, so the same sync pass
        // sees the target undisguised.
        if (breakDisguise) clearDisguise(target, false);
        RevealKey key = new RevealKey(viewerTeam, target.m_20148_());
        // Max-merge keeps the latest expiry. A shorter reveal never cuts short a longer one for
        // the same viewer team and target.
        this.revealUntil.merge(key, until, Math::max);
        // Blocking is tracked per target across all viewer teams, and also keeps the longest
        // expiry.
        this.revealBlockedUntil.merge(target.m_20148_(), until, Math::max);
        long time = server.m_129783_().m_46467_();
        // Both syncs run at once with the current time, instead of waiting for the next periodic
        // sync.
        syncReveals(server, session, time);
        syncScoutStealth(server, session, time);
    }

    private void cleanupReveals(long time) {
        // Entries expire at value <= time. This matches the "> time" test in syncReveals, so a
        // removed entry was already out of every payload.
        this.revealUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        this.revealBlockedUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
    }

    private void removeRevealsForTarget(UUID targetId) {
        // Drops every team's reveal of this target along with its block entry.
        this.revealUntil.keySet().removeIf(key -> key.targetId().equals(targetId));
        this.revealBlockedUntil.remove(targetId);
    }

    private void clearReveals(MinecraftServer server) {
        this.revealUntil.clear();
        this.revealBlockedUntil.clear();
        // Every player that was sent reveals or disguises is sent an empty list. Players no longer
        // found get nothing, and all of them are then forgotten by the clears below.
        for (UUID playerId : List.copyOf(this.lastRevealPayload.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) FenvanexZeroNetwork.sendConvoyReveals(player, List.of());
        }
        for (UUID playerId : List.copyOf(this.lastDisguiseRevision.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) FenvanexZeroNetwork.sendConvoyDisguises(player, List.of());
        }
        this.lastRevealPayload.clear();
        this.lastDisguiseRevision.clear();
    }

    private void syncReveals(MinecraftServer server, MatchSession session, long time) {
        if (session == null) return;
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer viewer = server.m_6846_().m_11259_(member.playerId());
            if (viewer == null) continue;
            Set<UUID> desired = new HashSet<>();
            if (member.role() == MatchRole.PARTICIPANT && member.team().playable()) {
                for (Map.Entry<RevealKey, Long> entry : this.revealUntil.entrySet()) {
                    if (entry.getValue() > time && entry.getKey().viewerTeam() == member.team())
                        desired.add(entry.getKey().targetId());
                }
                // Scope targets are recomputed on each sync and are not stored in revealUntil, so
                // they vanish as soon as the scope conditions stop holding.
                desired.addAll(sniperScopeTargets(server, session, member, viewer, time));
            }
            Set<UUID> previous = this.lastRevealPayload.get(member.playerId());
            // A packet is sent only when the target set changed. With no previous entry it is
            // always sent, even an empty one, so every connected viewer gets at least one payload.
            if (previous != null && previous.equals(desired)) continue;
            List<UUID> ordered = desired.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            FenvanexZeroNetwork.sendConvoyReveals(viewer, ordered);
            // An immutable copy is stored, so later edits to the set cannot affect the next
            // comparison.
            this.lastRevealPayload.put(member.playerId(), Set.copyOf(desired));
        }
    }

    private Set<UUID> sniperScopeTargets(MinecraftServer server, MatchSession session, MatchMember viewerMember, ServerPlayer viewer, long time) {
        // Scope reveals need all of the following: the sniper class, an observation window still
        // open, aiming, and holding the class primary. If any one fails, nothing is added.
        if (viewerMember == null || viewer == null
                || !"sniper".equals(selectedClassId(server, viewer.m_20148_()))
                || this.sniperObservationUntil.getOrDefault(viewer.m_20148_(), 0L) <= time
                || !this.sniperAiming.contains(viewer.m_20148_())
                || !holdingClassPrimary(server, viewer, "sniper")) return Set.of();
        Vec3 eye = viewer.m_146892_();
        Vec3 view = viewer.m_20252_(1.0F).m_82541_();
        Set<UUID> targets = new HashSet<>();
        for (MatchMember candidate : session.roster()) {
            if (candidate.role() != MatchRole.PARTICIPANT || !candidate.connected() || candidate.playerId().equals(viewer.m_20148_()) || !candidate.team().playable()
                    || candidate.team() == viewerMember.team()) continue;
            ServerPlayer enemy = server.m_6846_().m_11259_(candidate.playerId());
            if (enemy == null || enemy.m_5833_() || !enemy.m_6084_() || enemy.m_284548_() != viewer.m_284548_()) continue;
            Vec3 center = enemy.m_20191_().m_82399_();
            Vec3 delta = center.m_82546_(eye);
            double distance = delta.m_82553_();
            // Near-zero distance is skipped, because 1/distance would grow without bound and the
            // direction would be meaningless.
            if (distance < 0.01D) continue;
            // Delta is scaled by 1/distance to unit length before the dot product.
            // ConvoyAbilityRules.sniperScopeContains then decides from distance and this dot
            // value.
            double dot = view.m_82526_(delta.m_82490_(1.0D / distance));
            if (ConvoyAbilityRules.sniperScopeContains(distance, dot)) {
                targets.add(enemy.m_20148_());
            }
        }
        return targets;
    }

    private void syncAbilityHud(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            FenvanexZeroNetwork.sendConvoyAbilityState(
                    player, abilitySnapshot(player, session, member, time), "", true);
        }
    }

    private void sendAbilityState(ServerPlayer player, String feedback, boolean success) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        // Any missing piece (player, server, session or member) sends a hidden snapshot. A null
        // player sends nothing.
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null || player == null ? null : session.member(player.m_20148_()).orElse(null);
        ConvoyAbilityHudSnapshot snapshot = server == null || session == null || member == null
                ? ConvoyAbilityHudSnapshot.hidden()
                : abilitySnapshot(player, session, member, player.m_284548_().m_46467_());
        if (player != null) FenvanexZeroNetwork.sendConvoyAbilityState(player, snapshot, feedback, success);
    }

    private ConvoyAbilityHudSnapshot abilitySnapshot(ServerPlayer player, MatchSession session, MatchMember member, long time) {
        // The HUD is hidden for unsupported sessions, for non-participants, and when no class is
        // selected.
        if (!supports(session) || member.role() != MatchRole.PARTICIPANT) return ConvoyAbilityHudSnapshot.hidden();
        String classId = selectedClassId(player.m_20194_(), player.m_20148_());
        if (classId.isBlank()) return ConvoyAbilityHudSnapshot.hidden();
        // Abilities count as usable only in the ACTIVE phase, for a live player who is not a
        // spectator. Every availability flag below requires this.
        boolean active = session.phase() == MatchPhase.ACTIVE && player.m_6084_() && !player.m_5833_();
        String primaryKey = "hud.lozariszero.ability." + classId + ".primary";
        // The sniper has no alternate. The key is blank here and alternateImplemented stays false
        // for it.
        String alternateKey = "sniper".equals(classId) ? "" : "hud.lozariszero.ability." + classId + ".alternate";
        String primaryCooldownKey = primaryCooldownKey(classId);
        String alternateCooldownKey = alternateCooldownKey(classId);
        int primaryTotal = primaryCooldownTotal(classId);
        int alternateTotal = alternateCooldownTotal(classId);
        int primaryRemaining = primaryCooldownKey.isBlank() ? 0 : safeTicks(cooldownRemaining(player, primaryCooldownKey, time));
        int alternateRemaining = alternateCooldownKey.isBlank() ? 0 : safeTicks(cooldownRemaining(player, alternateCooldownKey, time));
        // While more than 50 remain on the medic primary cooldown, the bar is scaled against 160
        // instead of primaryCooldownTotal.
        if ("medic".equals(classId) && primaryRemaining > 50) primaryTotal = 160;
        int resourceCurrent = 0;
        int resourceMaximum = 0;
        int chargeCurrent = 0;
        int chargeMaximum = 0;
        ServerPlayer medicTarget = null;
        DownedAlly medicDownedTarget = null;
        int saboteurHackTarget = 0;
        boolean demolitionPlacementValid = false;
        switch (classId) {
            case "sniper" -> {
                resourceCurrent = this.sniperFocus.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = 100;
                chargeCurrent = safeTicks(Math.max(0L,
                        this.sniperObservationUntil.getOrDefault(player.m_20148_(), 0L) - time));
                chargeMaximum = 160;
            }
            case "gunner" -> {
                resourceCurrent = this.gunnerStability.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = 100;
                // Encodes the gunner state: 2 while suppression runs, 1 when only braced, 0
                // otherwise.
                chargeCurrent = this.gunnerSuppressionUntil.getOrDefault(player.m_20148_(), 0L) > time
                        ? 2 : this.gunnerBraced.contains(player.m_20148_()) ? 1 : 0;
                chargeMaximum = 2;
            }
            case "cleaner" -> {
                long resultRemaining = Math.max(0L,
                        this.cleanerScanResultUntil.getOrDefault(player.m_20148_(), 0L) - time);
                // Scan figures appear only while the result window is open. The maximum is charges
                // plus devices, for example 2 + 1 gives 3 against the saboteur count.
                if (resultRemaining > 0L) {
                    resourceCurrent = this.cleanerLastSaboteurs.getOrDefault(player.m_20148_(), 0);
                    resourceMaximum = this.cleanerLastCharges.getOrDefault(player.m_20148_(), 0)
                            + this.cleanerLastDevices.getOrDefault(player.m_20148_(), 0);
                    chargeCurrent = safeTicks(resultRemaining);
                    chargeMaximum = 100;
                }
            }
            case "mechanic" -> {
                // computeIfAbsent writes to engineerParts on a HUD read. The first snapshot for a
                // player seeds a full 100 parts.
                resourceCurrent = this.engineerParts.computeIfAbsent(player.m_20148_(), key -> 100);
                resourceMaximum = 100;
                chargeCurrent = this.engineerStructures.getOrDefault(player.m_20148_(), List.of()).size();
                chargeMaximum = 3;
            }
            case "demolitionist" -> {
                chargeCurrent = this.charges.getOrDefault(player.m_20148_(), List.of()).size();
                chargeMaximum = 2;
                demolitionPlacementValid = canPlaceDemolitionCharge(player, session, member);
                // Encodes the charge type as a number: 2 for BREACH, 1 for BLAST. BLAST is the
                // default when none is set.
                resourceCurrent = this.demolitionChargeType.getOrDefault(player.m_20148_(), DemolitionChargeType.BLAST)
                        == DemolitionChargeType.BREACH ? 2 : 1;
                resourceMaximum = 2;
            }
            case "medic" -> {
                resourceCurrent = this.medicCharge.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = 100;
                // An aimed live ally within 7.0 takes precedence. The downed-ally lookup within
                // 4.5 runs only when there is none.
                medicTarget = aimedAlly(player.m_20194_(), session, member, player, 7.0);
                if (medicTarget != null) {
                    chargeCurrent = ConvoySpecialistHudRules.healthPercent(
                            medicTarget.m_21223_(), medicTarget.m_21233_());
                    chargeMaximum = 100;
                } else {
                    medicDownedTarget = nearestDownedAlly(player, session, member, 4.5, time);
                    if (medicDownedTarget != null) {
                        chargeCurrent = safeTicks(Math.max(0L, medicDownedTarget.expiresAt() - time));
                        // The maximum is 101 here and 100 in the health-percent branch above, so
                        // the two medic modes can be told apart by maximum alone.
                        chargeMaximum = 101;
                    }
                }
            }
            case "saboteur" -> {
                resourceCurrent = isDisguised(player) ? 1 : 0;
                resourceMaximum = 1;
                saboteurHackTarget = saboteurHackTargetKind(player, session, member);
                // The hack target kind runs 0 to 3, and 0 means no target. The alternate is
                // offered only when it is above 0.
                chargeCurrent = saboteurHackTarget;
                chargeMaximum = 3;
            }
            case "scout" -> {
                resourceCurrent = this.scoutMomentum.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = 100;
                int adrenalineRemaining = safeTicks(Math.max(0L, this.scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) - time));
                int stealthRemaining = safeTicks(Math.max(0L, this.scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) - time));
                // Shows whichever scout timer is longer. The maximum is 100 while stealth runs and
                // 120 otherwise.
                chargeCurrent = Math.max(adrenalineRemaining, stealthRemaining);
                chargeMaximum = stealthRemaining > 0 ? 100 : 120;
            }
            case "assault" -> {
                resourceCurrent = safeTicks(Math.max(0L, this.assaultPushUntil.getOrDefault(player.m_20148_(), 0L) - time));
                resourceMaximum = 140;
                chargeCurrent = nearbyLivingAllies(player.m_20194_(), session, member, player);
                // Nearby living allies are shown against the living team size as the maximum.
                chargeMaximum = livingTeamSize(player.m_20194_(), session, member);
            }
        }
        boolean primaryImplemented = switch (classId) {
            case "medic", "gunner" -> true;
            case "scout" -> true;
            case "assault" -> true;
            case "cleaner" -> true;
            case "demolitionist" -> true;
            case "mechanic" -> true;
            case "saboteur" -> true;
            case "sniper" -> true;
            default -> false;
        };
        boolean alternateImplemented = switch (classId) {
            case "medic", "gunner" -> true;
            case "scout" -> true;
            case "assault" -> true;
            case "cleaner" -> true;
            case "demolitionist" -> true;
            case "mechanic" -> true;
            case "saboteur" -> true;
            default -> false;
        };
        boolean activeState = switch (classId) {
            case "gunner" -> this.gunnerBraced.contains(player.m_20148_());
            case "scout" -> chargeCurrent > 0;
            case "assault" -> resourceCurrent > 0;
            case "sniper" -> chargeCurrent > 0;
            case "saboteur" -> resourceCurrent > 0;
            default -> false;
        };
        boolean resourceReady = switch (classId) {
            case "gunner" -> activeState || resourceCurrent >= 60;
            case "scout" -> activeState || resourceCurrent >= 70;
            case "sniper" -> activeState || resourceCurrent >= 100;
            default -> true;
        };
        boolean primaryAvailable = active && primaryImplemented && resourceReady && primaryRemaining <= 0;
        boolean alternateAvailable = active && alternateImplemented;
        switch (classId) {
            case "scout" -> {
                // Scout availability replaces the generic rule. The primary also needs adrenaline
                // to have ended, and momentum must reach 70 even while stealth keeps activeState
                // true.
                primaryAvailable = active
                        && this.scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) <= time
                        && resourceCurrent >= 70
                        && primaryRemaining <= 0;
                alternateAvailable = active
                        && this.scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) <= time
                        && resourceCurrent >= 50
                        && alternateRemaining <= 0;
            }
            case "assault" -> alternateAvailable = active && alternateRemaining <= 0;
            // Bracing is a precondition for the gunner alternate, which also needs at least 35
            // stability.
            case "gunner" -> alternateAvailable = active && this.gunnerBraced.contains(player.m_20148_())
                    && resourceCurrent >= 35 && alternateRemaining <= 0;
            case "demolitionist" -> {
                primaryAvailable = ConvoySpecialistHudRules.demolitionPrimaryAvailable(
                        active, chargeCurrent,
                        chargeMaximum,
                        demolitionPlacementValid);
                alternateAvailable = active;
            }
            case "medic" -> {
                boolean targetAvailable = medicTarget != null;
                boolean targetWounded = targetAvailable
                        && medicTarget.m_21223_() + 0.01F < medicTarget.m_21233_();
                boolean downedAvailable = medicDownedTarget != null;
                primaryAvailable = ConvoySpecialistHudRules.medicPrimaryAvailable(
                        active, targetAvailable, targetWounded, downedAvailable,
                        primaryRemaining <= 0, resourceCurrent,
                        60);
                alternateAvailable = ConvoySpecialistHudRules.medicPulseAvailable(
                        active, resourceCurrent, 100);
            }
            case "cleaner" -> {
                primaryAvailable = active && primaryRemaining <= 0;
                alternateAvailable = active && alternateRemaining <= 0;
            }
            case "saboteur" -> {
                primaryAvailable = active && primaryRemaining <= 0;
                alternateAvailable = active && saboteurHackTarget > 0 && alternateRemaining <= 0;
            }
        }
        // Precedence is waiting, then active, then cooldown, then charging, then ready. Only the
        // primary cooldown is checked here.
        String stateKey = !active ? "hud.lozariszero.ability.state.waiting"
                : activeState ? "hud.lozariszero.ability.state.active"
                : primaryRemaining > 0 ? "hud.lozariszero.ability.state.cooldown"
                : !resourceReady ? "hud.lozariszero.ability.state.charging"
                : "hud.lozariszero.ability.state.ready";
        return new ConvoyAbilityHudSnapshot(true, classId, primaryKey, alternateKey,
                primaryRemaining, primaryTotal, alternateRemaining, alternateTotal,
                resourceCurrent, resourceMaximum, chargeCurrent, chargeMaximum,
                primaryAvailable, alternateAvailable,
                this.pressedSince.containsKey(new AbilityPressKey(player.m_20148_(), ConvoyAbilityChannel.PRIMARY)),
                this.pressedSince.containsKey(new AbilityPressKey(player.m_20148_(), ConvoyAbilityChannel.ALTERNATE)),
                stateKey);
    }

}
