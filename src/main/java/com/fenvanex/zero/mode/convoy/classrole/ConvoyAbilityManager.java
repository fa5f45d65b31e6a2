/*
 * Runs the class abilities of the Convoy game mode on the server as one singleton. handleInput
 * times key presses and dispatches them by the player's selected class id, and tick advances
 * timers, resources, engineer structures, downed allies and the visibility data sent to clients.
 * All state lives in per-player maps keyed by UUID. clearRuntime wipes it when the match id
 * changes or the session stops supporting Convoy, and resetSection clears most of it when the flow
 * half changes. Hooks for combat, damage, explosions and connections edit the same maps, so every
 * public instance method is synchronized on the instance.
 */
package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyControlState;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyFlowSavedData;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;
import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
    /**
     * Momentum that one adrenaline activation spends. activateScout subtracts it, and the HUD
     * shows the scout primary as ready only at or above it, so a scout with 85 momentum keeps 15
     * after activating. The failure text writes the same 70 as a literal, so the two must be
     * changed together.
     */
    private static final int SCOUT_ADRENALINE_COST = 70;
    /**
     * Length of the adrenaline window in game ticks. At 20 ticks per second, 120 ticks is the 6
     * seconds named in the success message. tickScout keeps the speed modifier on until the window
     * lapses, then removes it on the next tick.
     */
    private static final long SCOUT_ADRENALINE_DURATION = 120L;
    /**
     * Adrenaline cooldown, stamped at the activation tick rather than when the effect ends. It
     * therefore overlaps the 120-tick window, and only 240 more ticks remain once the buff is
     * over.
     */
    private static final long SCOUT_ADRENALINE_COOLDOWN = 360L;
    /**
     * Length of scout invisibility in ticks. 100 ticks is the 5 seconds reported by
     * activateScoutStealth. When the tick passes, tickScoutStealth drops the entry and resyncs
     * viewers.
     */
    private static final long SCOUT_STEALTH_DURATION = 100L;
    /**
     * Stealth cooldown, also stamped at activation. It runs alongside the 100-tick invisibility,
     * leaving 260 ticks of waiting after stealth ends on its own.
     */
    private static final long SCOUT_STEALTH_COOLDOWN = 360L;

    /**
     * One planted demolition charge, held only in the charges map: no block is placed, and
     * renderCharges draws it with particles. matchId lets detonateCharges skip charges from
     * another session. team decides which cleaners and saboteurs treat it as hostile. facing is
     * the clicked face that aims a breach charge's cone and push.
     */
    private record PlacedCharge(
            UUID matchId,
            UUID ownerId,
            MatchTeam team,
            String dimension,
            BlockPos position,
            DemolitionChargeType type,
            Direction facing
    ) {}

    /**
     * Key for pacing suppression per pair. onGunShot stores one expiry for each gunner and target,
     * so one shot can suppress several enemies at once while each pair must wait 8 ticks before it
     * is suppressed again.
     */
    private record SuppressionKey(UUID gunnerId, UUID targetId) {}

    /**
     * Hidden and ghost sets last sent to one viewer. The compact constructor turns null into an
     * empty set and takes immutable copies, so syncScoutStealth can compare a freshly built
     * payload with the stored one through record equals and skip the packet when nothing changed.
     */
    private record ScoutStealthPayload(Set<UUID> hidden, Set<UUID> ghost) {
        /**
         * Copying here also means later edits to the caller's HashSets cannot change a stored
         * payload.
         */
        private ScoutStealthPayload {
            hidden = hidden == null ? Set.of() : Set.copyOf(hidden);
            ghost = ghost == null ? Set.of() : Set.copyOf(ghost);
        }
    }

    /**
     * Reveals are granted to a whole viewing team rather than to single viewers. syncReveals
     * gathers every target whose key has the viewer's team and an expiry still ahead.
     */
    private record RevealKey(MatchTeam viewerTeam, UUID targetId) {}

    /**
     * Snapshot of an eliminated participant, taken by recordDownedAlly. On revive, the position,
     * yaw and pitch go to SpawnManager. expiresAt is createdAt plus MEDIC_REVIVE_WINDOW_TICKS, and
     * tickDownedAllies drops the entry once it passes.
     */
    private record DownedAlly(
            UUID matchId,
            UUID playerId,
            MatchTeam team,
            String playerName,
            String dimension,
            Vec3 position,
            float yaw,
            float pitch,
            long createdAt,
            long expiresAt
    ) {}

    /**
     * Presses are tracked per player and per channel, so holding PRIMARY and ALTERNATE together
     * keeps two independent start ticks and releases them separately.
     */
    private record AbilityPressKey(UUID playerId, ConvoyAbilityChannel channel) {}

    /**
     * Result of context(). On success it carries server, session and member with a blank problem.
     * failure() leaves those three null, so every caller checks valid() before using them.
     */
    private record AbilityContext(MinecraftServer server, MatchSession session, MatchMember member, String problem) {
        /**
         * Builds a failed context; the problem text is passed back to the player unchanged as the
         * failure message.
         */
        static AbilityContext failure(String problem) { return new AbilityContext(null, null, null, problem); }

        /**
         * Success is marked by a null or blank problem string, which is how context() builds its
         * valid result.
         */
        boolean valid() { return problem == null || problem.isBlank(); }
    }

    /**
     * Pairs an attacker with a structure, so onEngineerStructureHit can space one attacker's
     * manual hits by 6 ticks without slowing other attackers of the same structure.
     */
    private record StructureHitKey(UUID playerId, UUID structureId) {}

    /**
     * Key for the per-tick bullet damage budget. Each attacker has a separate budget against each
     * structure.
     */
    private record StructureBulletBudgetKey(UUID playerId, UUID structureId) {}

    /**
     * Tick stamp and damage already applied during that tick. A stamp from an earlier tick counts
     * as nothing applied, and tick() removes stamps older than the current tick.
     */
    private record StructureBulletBudget(long tick, int appliedDamage) {}

    /**
     * With fixed modifier ids, the code can remove each ability modifier by id on expiry, class
     * change, disconnect or join without keeping the modifier object. Each effect source has its
     * own id, so removing one never strips another.
     */
    private static final UUID MEDIC_KNOCKBACK_MODIFIER_ID = UUID.fromString("3f5f5911-f0ea-4d63-819f-64666ea1c323");
    private static final UUID SCOUT_SPEED_MODIFIER_ID = UUID.fromString("5657035e-3f03-42b7-ac4d-6a5cf0e42be5");
    private static final UUID GUNNER_SPEED_MODIFIER_ID = UUID.fromString("d8b57ad6-5c3f-4c4e-8c51-b3480f0ca266");
    private static final UUID GUNNER_KNOCKBACK_MODIFIER_ID = UUID.fromString("da6cfec1-3f02-4ae7-b0e6-33e740642cb0");
    /**
     * Persistent-data keys that onPlayerConnected deletes from every joining player. No other code
     * in this class reads or writes them.
     */
    private static final String LEGACY_SABOTEUR_CLOAK_TAG = "FenvanexZEROConvoyCloak";
    private static final String LEGACY_SABOTEUR_CLOAK_V2_TAG = "LozarisZEROConvoyCloakV2";
    /**
     * Keys written into a turret arrow's persistent data by fireEngineerTurretArrow: the marker
     * flag, the firing team's command name, the owner id, the structure id and the structure
     * level. The damage hooks read them to filter victims, apply slowness and credit the owner,
     * and purgeTurretPayload uses the structure id to find arrows still in flight.
     */
    private static final String TURRET_ARROW_TAG = "FenvanexZEROTurretArrow";
    private static final String TURRET_ARROW_TEAM_TAG = "FenvanexZEROTurretTeam";
    private static final String TURRET_ARROW_OWNER_TAG = "FenvanexZEROTurretOwner";
    private static final String TURRET_ARROW_STRUCTURE_TAG = "FenvanexZEROTurretStructure";
    private static final String TURRET_ARROW_LEVEL_TAG = "FenvanexZEROTurretLevel";
    /**
     * The single shared instance. The constructor is private, so get() is the only way to reach
     * the ability state.
     */
    private static final ConvoyAbilityManager INSTANCE = new ConvoyAbilityManager();

    /**
     * Owner id mapped to that owner's planted charges; placeCharge allows at most two. Lists are
     * removed whole on detonation, class change, elimination, checkpoint change or section reset.
     */
    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    /**
     * Absolute expiry ticks keyed by "playerId@ability" as built by key(). releasePlayer relies on
     * this prefix form to drop every cooldown of one player at once.
     */
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    /**
     * Medic charge as a percentage. healAsMedic raises it through medicChargeAfterHeal, the team
     * pulse needs MEDIC_MAX_CHARGE and empties it, and each revive spends MEDIC_REVIVE_COST.
     */
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    /**
     * Eliminated participants still inside their revive window, keyed by their own id, so a second
     * elimination of the same player replaces the earlier entry.
     */
    private final Map<UUID, DownedAlly> downedAllies = new HashMap<>();
    /**
     * Last tick a medic took damage. reviveAsMedic compares it with the start of the current hold
     * to interrupt a revive.
     */
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    /**
     * Expiry tick of the medic pulse knockback modifier for each protected player.
     * cleanupProtection removes the modifier once the tick is reached.
     */
    private final Map<UUID, Long> protectedUntil = new HashMap<>();
    /**
     * Active saboteur disguises: saboteur id mapped to the copied appearance of the victim.
     */
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    /**
     * Tick until which a player cannot steal a new disguise. Reveals and the lockout in
     * breakDisguise both set it, always merged with max, so a shorter block never cuts a longer
     * one short.
     */
    private final Map<UUID, Long> revealBlockedUntil = new HashMap<>();
    /**
     * Reveal expiry per viewing team and target, merged with max by revealTarget.
     */
    private final Map<RevealKey, Long> revealUntil = new HashMap<>();
    /**
     * Reveal set last sent to each viewer. syncReveals runs every two ticks and compares against
     * it to avoid sending identical lists.
     */
    private final Map<UUID, Set<UUID>> lastRevealPayload = new HashMap<>();
    /**
     * Disguise revision each viewer last received. syncDisguises sends only to viewers whose value
     * differs from disguiseRevision.
     */
    private final Map<UUID, Long> lastDisguiseRevision = new HashMap<>();
    /**
     * Global counter that markDisguiseChanged bumps on any disguise change. It starts at 1 and
     * restarts at 1 instead of reaching Long.MAX_VALUE.
     */
    private long disguiseRevision = 1L;
    /**
     * Tick at which each key went down. Removed on release, cleared whenever play pauses, and
     * dropped by tick() after 200 ticks.
     */
    private final Map<AbilityPressKey, Long> pressedSince = new HashMap<>();
    /**
     * Scout momentum, built from movement in tickScout and spent by adrenaline and stealth.
     */
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    /**
     * Adrenaline expiry tick. While it lies ahead, tickScout keeps the speed modifier and adds no
     * momentum.
     */
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    /**
     * Stealth expiry tick. breakScoutStealth treats an entry here as active stealth and removes it
     * to end stealth early.
     */
    private final Map<UUID, Long> scoutStealthUntil = new HashMap<>();
    /**
     * Stealth payload last sent to each viewer. Cleared on join and disconnect so the next sync
     * sends a full update.
     */
    private final Map<UUID, ScoutStealthPayload> lastScoutStealthPayload = new HashMap<>();
    /**
     * Expiry of each caster's assault push; the HUD shows the remaining buff time from it.
     */
    private final Map<UUID, Long> assaultPushUntil = new HashMap<>();
    /**
     * Number of players the caster's last push reached. Removed together with assaultPushUntil.
     */
    private final Map<UUID, Integer> assaultAffected = new HashMap<>();
    /**
     * Charge type selected by each demolitionist; a missing entry means BLAST.
     */
    private final Map<UUID, DemolitionChargeType> demolitionChargeType = new HashMap<>();
    /**
     * Gunner stability. tickGunner updates it through ConvoyAbilityRules, and the suppression
     * sector spends it.
     */
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    /**
     * Gunners currently braced. Membership drives the damage rule in modifyIncomingDamage and the
     * suppression effects on shots and hits.
     */
    private final Set<UUID> gunnerBraced = new HashSet<>();
    /**
     * Expiry of each gunner's active suppression sector.
     */
    private final Map<UUID, Long> gunnerSuppressionUntil = new HashMap<>();
    /**
     * Expiry per gunner and target that stops one gunner from reapplying suppression to the same
     * enemy more often than every 8 ticks.
     */
    private final Map<SuppressionKey, Long> gunnerSuppressionTargetUntil = new HashMap<>();
    /**
     * Sniper focus. It fills only while planted and aiming, and is reset to zero when observation
     * starts.
     */
    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    /**
     * Observation expiry. While active, focus does not grow and sniperScopeTargets reveals enemies
     * inside the scope cone.
     */
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    /**
     * Snipers whose client reported aiming with the class primary. Cleared whenever play pauses or
     * the class stops running.
     */
    private final Set<UUID> sniperAiming = new HashSet<>();
    /**
     * Counts from the last scan, shown on the cleaner's HUD until cleanerScanResultUntil passes.
     * This count covers both disguised saboteurs and stealthed scouts.
     */
    private final Map<UUID, Integer> cleanerLastSaboteurs = new HashMap<>();
    /**
     * Enemy charges found by the last scan of each cleaner.
     */
    private final Map<UUID, Integer> cleanerLastCharges = new HashMap<>();
    /**
     * Tick until which the last scan's counts stay on the cleaner's HUD.
     */
    private final Map<UUID, Long> cleanerScanResultUntil = new HashMap<>();
    /**
     * Position seen on the previous tick for each participant. The horizontal distance to the new
     * position is the movement passed to the scout, gunner and sniper rules.
     */
    private final Map<UUID, Vec3> lastAbilityPosition = new HashMap<>();
    /**
     * Structure type each engineer will build next; a missing entry means BARRICADE.
     */
    private final Map<UUID, EngineerStructureType> engineerSelection = new HashMap<>();
    /**
     * Extra quarter turns applied to the player's facing when placing, kept in 0..3 by
     * setEngineerRotation.
     */
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    /**
     * Engineer parts, the building currency, capped at ENGINEER_PARTS_MAX. Many readers create a
     * missing entry at the maximum, so a new engineer starts full.
     */
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    /**
     * Tick at which an engineer standing near the train next gains scrap.
     */
    private final Map<UUID, Long> engineerNextTrainScrapTick = new HashMap<>();
    /**
     * Structures per owner id. structureAt and every other structure query scan all lists.
     */
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();
    /**
     * Expiry of the manual-hit cooldown per attacker and structure.
     */
    private final Map<StructureHitKey, Long> engineerHitCooldown = new HashMap<>();
    /**
     * Bullet damage already applied in the current tick, per attacker and structure.
     */
    private final Map<StructureBulletBudgetKey, StructureBulletBudget> engineerBulletDamageBudget = new HashMap<>();
    /**
     * Hacked structures cleansed by each cleaner's last scan.
     */
    private final Map<UUID, Integer> cleanerLastDevices = new HashMap<>();
    /**
     * Match the stored runtime state belongs to. reconcileMatch wipes everything when the
     * supported session's id differs from it.
     */
    private UUID activeMatchId;
    /**
     * Checkpoint index seen on the previous tick. Integer.MIN_VALUE marks it as not yet seen, so
     * the first observation never counts as a change.
     */
    private int observedCheckpoint = Integer.MIN_VALUE;
    /**
     * Flow half seen on the previous tick, with the same not-yet-seen marker.
     */
    private int observedHalf = Integer.MIN_VALUE;
    /**
     * Expiry of the shared convoy boost. applyControlEffect raises speed while it lies ahead of
     * overworld time and boostTeam is the escort.
     */
    private long boostUntil;
    /**
     * Expiry of the shared emergency brake. While it is active for the defense team,
     * applyControlEffect pauses the convoy.
     */
    private long brakeUntil;
    /**
     * Expiry of the shared sabotage set by a saboteur's hack on the train.
     */
    private long sabotageUntil;
    /**
     * Teams owning the three shared effects. tick() resets each to NONE once its expiry tick
     * passes.
     */
    private MatchTeam boostTeam = MatchTeam.NONE;
    private MatchTeam brakeTeam = MatchTeam.NONE;
    private MatchTeam sabotageTeam = MatchTeam.NONE;

    /**
     * Returns the singleton; this method is not synchronized, but every state-changing method it
     * leads to is.
     */
    public static ConvoyAbilityManager get() { return INSTANCE; }

    /**
     * Called at server start. Binds the stored state to the current session and clears it when the
     * match differs.
     */
    public synchronized void initialize(MinecraftServer server) { reconcileMatch(server); }

    /**
     * Per-server-tick driver. It drops all state when Convoy is not running and reacts to
     * checkpoint and half changes. While play is paused it only keeps stealth expiry and the
     * client HUD in sync; during live play it runs cleanups, per-class ticking, engineer
     * structures and client syncs every 2, 5 and 10 ticks.
     */
    public synchronized void tick(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        // A missing or non-Convoy session wipes the whole runtime on every tick. The first wipe
        // also sends empty reveal and disguise lists to viewers that had data.
        if (!supports(session)) {
            clearRuntime(server);
            return;
        }
        reconcileMatch(server);
        ConvoyState convoy = ConvoySavedData.get(server).state().orElse(null);
        // Without convoy state the checkpoint reads as -1, so losing the state after a real index
        // was seen also counts as a checkpoint change.
        int checkpoint = convoy == null ? -1 : convoy.lockedCheckpointIndex();
        // A missing flow state counts as half 1.
        int half = ConvoyFlowSavedData.get(server).state().map(state -> state.half()).orElse(1);
        // A new locked checkpoint removes all charges and collapses engineer structures with a
        // partial refund. The sentinel test stops the first tick after a reset from triggering
        // this.
        if (observedCheckpoint != Integer.MIN_VALUE && checkpoint != observedCheckpoint) {
            clearCharges(server);
            advanceEngineerCheckpoint(server, session);
        }
        // A change of half runs resetSection, which also clears disguises, reveals, medic charge
        // and class resources, but keeps cooldowns.
        if (observedHalf != Integer.MIN_VALUE && half != observedHalf) {
            resetSection(server);
        }
        // Both values are stored only after both comparisons, so each change is handled once.
        observedCheckpoint = checkpoint;
        observedHalf = half;
        // Every timer in this tick is measured against overworld game time.
        long time = server.m_129783_().m_46467_();
        // Technical pauses are checked once and reused for the gate below.
        boolean technicalPause = ConvoyManager.get().technicalPauseActive(server, session);
        // Outside the active match phase, outside the Convoy gameplay phases or during a technical
        // pause, no resource, cooldown cleanup or structure logic runs. Held keys and sniper aim
        // are discarded so nothing fires on resume, while stealth still expires and clients keep
        // receiving HUD and structure status.
        if (session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(server, session) || technicalPause) {
            pressedSince.clear();
            sniperAiming.clear();
            tickScoutStealth(server, session, time);
            if (time % 5L == 0L) {
                syncScoutStealth(server, session, time);
                syncAbilityHud(server, session, time);
            }
            if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
            return;
        }
        // Expiry cleanups run before any class logic, so protection, reveals and scan results that
        // expired this tick are already gone.
        cleanupProtection(server, time);
        cleanupReveals(time);
        cleanupCleanerScanResults(time);
        // Suppression windows end on their expiry tick; later checks in onGunShot also test the
        // tick directly.
        gunnerSuppressionUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        gunnerSuppressionTargetUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        // Downed allies are checked before the class ticks, so revived or expired entries are gone
        // before the HUD is built.
        tickDownedAllies(server, session, time);
        // Class resources and buffs are updated before stealth and disguise checks, so a class
        // change on this tick already counts.
        tickIdentityAbilities(server, session, time);
        tickScoutStealth(server, session, time);
        tickDisguises(server, session, time);
        // Scrap near the train is handed out before structures act, so parts gained here can be
        // spent on later ticks.
        tickEngineerTrainScrap(server, session, convoy, time);
        tickEngineerStructures(server, session, time);
        // Manual-hit cooldowns lapse on their expiry tick.
        engineerHitCooldown.entrySet().removeIf(entry -> entry.getValue() <= time);
        // Budgets stamped with the current tick survive, so more hits in the same tick stay
        // capped; only older stamps are dropped.
        engineerBulletDamageBudget.entrySet().removeIf(entry -> entry.getValue().tick() < time);
        // Charge particles and passive cleaner detection run every 10 ticks.
        if (time % 10L == 0L) {
            renderCharges(server);
            passiveCleanerDetection(server, session, time);
        }
        // Reveals sync every 2 ticks because sniper scope targets depend on where the sniper is
        // looking and change quickly.
        if (time % 2L == 0L) syncReveals(server, session, time);
        // Disguise, stealth and HUD syncs run every 5 ticks; disguise and stealth send only when
        // something changed.
        if (time % 5L == 0L) {
            syncDisguises(server, session);
            syncScoutStealth(server, session, time);
            syncAbilityHud(server, session, time);
        }
        // A press held for more than 200 ticks is forgotten here, so releasing it later finds no
        // start tick and does nothing.
        pressedSince.entrySet().removeIf(entry -> time - entry.getValue() > 200L);
        // Each expired shared effect loses its owning team. The expiry ticks stay as they are, and
        // applyControlEffect tests them directly.
        if (time >= boostUntil) boostTeam = MatchTeam.NONE;
        if (time >= brakeUntil) brakeTeam = MatchTeam.NONE;
        if (time >= sabotageUntil) sabotageTeam = MatchTeam.NONE;
    }

    /**
     * Запоминает момент нажатия и выполняет действие роли при отпускании,
     * передавая длительность удержания (не более 200 тиков).
     */
    public synchronized void handleInput(ServerPlayer player, ConvoyAbilityChannel channel, boolean pressed) {
        // Null input is ignored without sending anything back.
        if (player == null || channel == null) return;
        // Hold length is measured in the player's own level time.
        long time = player.m_284548_().m_46467_();
        AbilityPressKey key = new AbilityPressKey(player.m_20148_(), channel);
        if (pressed) {
            // Presses from players who cannot use abilities now are not recorded; they only get
            // the failure text.
            if (!abilityParticipant(player)) {
                sendAbilityState(player, "Способность доступна только живому участнику активного Convoy", false);
                return;
            }
            // putIfAbsent keeps the first press tick, so repeated pressed packets do not restart
            // the hold.
            pressedSince.putIfAbsent(key, time);
            // A blank success updates the HUD's held-key flags at once.
            sendAbilityState(player, "", true);
            return;
        }
        // A release without a recorded press is ignored, for example after a pause cleared
        // pressedSince or after the 200-tick drop in tick().
        Long started = pressedSince.remove(key);
        if (started == null) return;
        // Hold length is clamped to 0..200 ticks. Pressed at tick 1000 and released at 1030 gives
        // 30, which dispatchInput counts as a long hold because it is at least 12.
        int heldTicks = (int) Math.max(0L, Math.min(200L, time - started));
        // Class logic checks the match context again, so a state change between press and release
        // still fails cleanly.
        MatchActionResult result = dispatchInput(player, channel, heldTicks);
        // Every attempted activation is recorded with its outcome, failures included.
        ConvoyClassManager.get().recordAbility(player, result.success());
        // Only a successful activation releases spawn protection.
        if (result.success()) {
            // Успешное применение способности снимает защиту спавна.
            SpawnManager.get().releaseProtectionOnAction(player, "способность");
        }
        // The player always gets a fresh HUD snapshot along with the result text.
        sendAbilityState(player, result.message(), result.success());
    }

    /**
     * Отмечает прицеливание Снайпера только у участника с ролью sniper
     * и основным оружием класса в руке.
     */
    public synchronized void handleSniperAim(ServerPlayer player, boolean aiming) {
        // The aim flag is kept only for a living participant whose selected class is sniper and
        // whose main hand holds the class primary. Any other report, including aiming false,
        // clears it.
        if (player == null || player.m_20194_() == null) return;
        UUID playerId = player.m_20148_();
        if (!aiming || !abilityParticipant(player)
                || !"sniper".equals(selectedClassId(player.m_20194_(), playerId))
                || !holdingClassPrimary(player.m_20194_(), player, "sniper")) {
            sniperAiming.remove(playerId);
            return;
        }
        sniperAiming.add(playerId);
    }

    /**
     * Routes a finished press by the selected class id. A hold of 12 ticks or more counts as long.
     * Saboteurs hack on the alternate key or a long primary hold, and demolitionists switch type
     * on the alternate key and detonate on a long primary hold. The mechanic's alternate key only
     * returns a success text, with no state change here.
     */
    private MatchActionResult dispatchInput(ServerPlayer player, ConvoyAbilityChannel channel, int heldTicks) {
        MinecraftServer server = player.m_20194_();
        // Without a server the class id is empty, and the default branch reports that no ability
        // is defined.
        String classId = server == null ? "" : selectedClassId(server, player.m_20148_());
        boolean held = heldTicks >= 12;
        return switch (classId) {
            case "scout" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateScout(player)
                    : activateScoutStealth(player);
            case "medic" -> useMedic(player, channel, heldTicks);
            case "assault" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateAssault(player)
                    : throwAssaultFlash(player);
            case "saboteur" -> useSaboteurDevice(player, channel == ConvoyAbilityChannel.ALTERNATE || held);
            case "cleaner" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? scanAsCleaner(player)
                    : focusedScanAsCleaner(player);
            case "mechanic" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateMechanic(player)
                    : MatchActionResult.ok("Меню построек Инженера открыто");
            case "demolitionist" -> channel == ConvoyAbilityChannel.ALTERNATE
                    ? switchDemolitionCharge(player)
                    : held ? detonateCharges(player) : placeChargeFromAim(player);
            case "gunner" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? toggleGunnerBrace(player)
                    : activateGunnerSuppression(player);
            case "sniper" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateSniperObservation(player)
                    : MatchActionResult.failure("У Снайпера нет альтернативного действия");
            default -> MatchActionResult.failure("Активная способность роли не определена");
        };
    }

    private MatchActionResult activateScout(ServerPlayer player) {
        // Checks run in order: class and match context, an already active window, the cooldown,
        // then momentum. The first failing check is the one reported.
        AbilityContext context = context(player, "scout");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long time = player.m_284548_().m_46467_();
        // Remaining active ticks; zero when there is no entry or it has expired.
        long activeRemaining = Math.max(0L, scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) - time);
        if (activeRemaining > 0L) {
            return MatchActionResult.failure("Адреналин уже активен ещё " + seconds(activeRemaining) + " сек.");
        }
        // Cooldown keys are strings shared with the HUD through primaryCooldownKey, so renaming
        // one requires renaming both.
        long cooldown = cooldownRemaining(player, "scout_adrenaline", time);
        if (cooldown > 0L) {
            return MatchActionResult.failure("Адреналин готов через " + seconds(cooldown) + " сек.");
        }
        int momentum = scoutMomentum.getOrDefault(player.m_20148_(), 0);
        // The failure text shows current momentum out of the fixed cost.
        if (momentum < SCOUT_ADRENALINE_COST) {
            return MatchActionResult.failure("Нужно набрать импульс: " + momentum + "/70");
        }
        // Momentum is spent before the effect starts, so a scout with exactly 70 drops to 0.
        scoutMomentum.put(player.m_20148_(), momentum - SCOUT_ADRENALINE_COST);
        // The cooldown below is stamped at the same tick, so the two windows overlap.
        scoutAdrenalineUntil.put(player.m_20148_(), time + SCOUT_ADRENALINE_DURATION);
        setCooldown(player, "scout_adrenaline", time + SCOUT_ADRENALINE_COOLDOWN);
        // Speed is added now rather than waiting for tickScout, which keeps it on while the window
        // lasts and removes it afterwards.
        ensureScoutSpeed(player);
        // Снимает только замедление, остальные эффекты остаются.
        player.m_21195_(MobEffects.f_19597_);
        // Particles and sound come from the scout's position, so nearby players see and hear the
        // activation.
        player.m_284548_().m_8767_(
                ParticleTypes.f_175830_,
                player.m_20185_(),
                player.m_20186_() + 0.8D,
                player.m_20189_(),
                18,
                0.35D,
                0.45D,
                0.35D,
                0.06D
        );
        player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS,
                0.75F,
                1.55F
        );
        return MatchActionResult.ok("Адреналин активирован на 6 секунд");
    }

    /**
     * Включает невидимость разведчика, если набрано не меньше 50% импульса.
     */
    private MatchActionResult activateScoutStealth(ServerPlayer player) {
        // Same check order as adrenaline: context, active window, cooldown, then momentum.
        AbilityContext context = context(player, "scout");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long time = player.m_284548_().m_46467_();
        long activeRemaining = Math.max(0L, scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) - time);
        if (activeRemaining > 0L) {
            return MatchActionResult.failure("Невидимость уже активна ещё " + seconds(activeRemaining) + " сек.");
        }
        long remaining = cooldownRemaining(player, "scout_stealth", time);
        if (remaining > 0L) return MatchActionResult.failure("Невидимость готова через " + seconds(remaining) + " сек.");
        int momentum = scoutMomentum.getOrDefault(player.m_20148_(), 0);
        // The threshold comes from ConvoyAbilityRules; the failure text shows momentum as a
        // percentage.
        if (momentum < ConvoyAbilityRules.SCOUT_STEALTH_COST) {
            return MatchActionResult.failure("Для невидимости нужно 50% импульса: сейчас " + momentum + "%");
        }
        // ConvoyScoutStealthRules decides how much momentum is left, rather than a fixed
        // subtraction.
        scoutMomentum.put(player.m_20148_(), ConvoyScoutStealthRules.momentumAfterActivation(momentum));
        // The window and the cooldown are both stamped from the same tick.
        scoutStealthUntil.put(player.m_20148_(), time + SCOUT_STEALTH_DURATION);
        setCooldown(player, "scout_stealth", time + SCOUT_STEALTH_COOLDOWN);
        player.m_284548_().m_8767_(
                ParticleTypes.f_123759_,
                player.m_20185_(),
                player.m_20186_() + 0.9D,
                player.m_20189_(),
                18,
                0.35D,
                0.5D,
                0.35D,
                0.03D
        );
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.55F, 1.45F);
        // Syncing now hides the scout from enemy clients at once, without waiting for the next
        // 5-tick sync.
        syncScoutStealth(context.server(), context.session(), time);
        return MatchActionResult.ok("Полная невидимость активна на 5 секунд");
    }

    private MatchActionResult activateAssault(ServerPlayer player) {
        // The push buffs every living, connected teammate in the same level within
        // ASSAULT_PUSH_RADIUS of the caster.
        AbilityContext context = context(player, "assault");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long now = player.m_284548_().m_46467_();
        long left = cooldownRemaining(player, "assault_push", now);
        if (left > 0) return MatchActionResult.failure("Боевой натиск готов через " + seconds(left) + " сек.");
        int affected = 0;
        // The caster is a roster member of its own team at distance zero, so the caster is counted
        // among the affected players as well.
        for (MatchMember member : context.session().roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.team() == context.member().team() && member.connected()) {
                // Offline roster members resolve to null and are skipped below.
                ServerPlayer ally = context.server().m_6846_().m_11259_(member.playerId());
                if (ally == null || ally.m_284548_() != player.m_284548_() || !ally.m_6084_()
                        || ally.m_5833_() || player.m_20270_(ally) > ConvoyAbilityRules.ASSAULT_PUSH_RADIUS
                ) continue;
                // Both effects last ASSAULT_PUSH_TICKS at amplifier 0, with particles and icon
                // visible. Two effects are removed from each affected player.
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ConvoyAbilityRules.ASSAULT_PUSH_TICKS, 0, false, true, true));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, ConvoyAbilityRules.ASSAULT_PUSH_TICKS, 0, false, true, true));
                ally.m_21195_(MobEffects.f_19597_);
                ally.m_21195_(MobEffects.f_19613_);
                // Each player reached gets its own action-bar notice under a fixed key.
                PlayerNotificationService.actionBar(ally, "convoy_assault_push_target", 40, 50,
                        "§9Боевой натиск §8• §fскорость и временная защита");
                affected++;
            }
        }
        if (affected <= 0) return MatchActionResult.failure("Рядом нет живых союзников");
        // The push window is stored only so the HUD can show the remaining time.
        assaultPushUntil.put(player.m_20148_(), now + ConvoyAbilityRules.ASSAULT_PUSH_TICKS);
        assaultAffected.put(player.m_20148_(), affected);
        // The cooldown starts only after at least one player was affected.
        setCooldown(player, "assault_push", now + ConvoyAbilityRules.ASSAULT_PUSH_COOLDOWN_TICKS);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.9, player.m_20189_(), 24, 1.2, 0.45, 1.2, 0.03);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.15F);
        return MatchActionResult.ok("Боевой натиск усилил бойцов: " + affected);
    }

    /**
     * Throws a flash along the view ray. Enemies whose eyes are within ASSAULT_FLASH_RADIUS of the
     * impact and visible from it receive three timed effects.
     */
    private MatchActionResult throwAssaultFlash(ServerPlayer player) {
        AbilityContext context = context(player, "assault");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long now = player.m_284548_().m_46467_();
        long left = cooldownRemaining(player, "assault_flash", now);
        if (left > 0) return MatchActionResult.failure("Светошумовой заряд готов через " + seconds(left) + " сек.");
        // The ray runs from the eyes along the normalized look vector for
        // ASSAULT_FLASH_THROW_RANGE blocks.
        Vec3 eye = player.m_146892_(), dir = player.m_20252_(1F).m_82541_(), end = eye.m_82549_(dir.m_82490_(ConvoyAbilityRules.ASSAULT_FLASH_THROW_RANGE));
        // Only block colliders stop the throw; fluids are passed through.
        HitResult hit = player.m_284548_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // On a block hit, the impact moves back 0.12 along the throw so the point sits outside the
        // block and later line-of-sight checks do not start inside it. A miss bursts at the far
        // end of the ray.
        Vec3 impact = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82546_(dir.m_82490_(0.12)) : end;
        int affected = 0;
        for (MatchMember member : context.session().roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable() || member.team() == context.member().team())
                continue;
            ServerPlayer target = context.server().m_6846_().m_11259_(member.playerId());
            // Spectators, dead players, players in other levels or out of range, spawn-protected
            // players and players without line of sight from the impact are skipped.
            if (target == null || target.m_5833_() || !target.m_6084_() || target.m_284548_() != player.m_284548_()
                    || target.m_146892_().m_82554_(impact) > ConvoyAbilityRules.ASSAULT_FLASH_RADIUS
                    || SpawnManager.get().damageBlocked(target) || !visibleFromPoint(player.m_284548_(), player, impact, target.m_146892_())
            ) continue;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, ConvoyAbilityRules.ASSAULT_FLASH_BLINDNESS_TICKS, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ConvoyAbilityRules.ASSAULT_FLASH_SLOWNESS_TICKS, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ConvoyAbilityRules.ASSAULT_FLASH_WEAKNESS_TICKS, 0, false, true, true));
            PlayerNotificationService.actionBar(target, "convoy_assault_flash_target", 20, 45,
                    "§fОслепление §8• §eШтурмовик прорвал позицию");
            affected++;
        }
        // The cooldown is spent even when nobody was in the zone.
        setCooldown(player, "assault_flash", now + ConvoyAbilityRules.ASSAULT_FLASH_COOLDOWN_TICKS);
        player.m_284548_().m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 24, 1.1, 0.8, 1.1, 0.08);
        player.m_284548_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11928_,
                SoundSource.PLAYERS, 1.0F, 1.45F);
        // Zero targets still returns success, so handleInput still releases the thrower's spawn
        // protection.
        return MatchActionResult.ok(affected > 0
                ? "Светошумовой заряд подавил целей: " + affected
                : "Светошумовой заряд сработал, целей в зоне нет");
    }

    /**
     * Toggles the brace. Turning it off needs only the toggle cooldown. Turning it on also needs
     * the gunner on the ground, crouching, holding the class primary and at
     * GUNNER_BRACE_MIN_STABILITY or more.
     */
    private MatchActionResult toggleGunnerBrace(ServerPlayer player) {
        AbilityContext context = context(player, "gunner");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long now = player.m_284548_().m_46467_();
        long toggleLeft = cooldownRemaining(player, "gunner_toggle", now);
        if (toggleLeft > 0) return MatchActionResult.failure("Смена упора доступна через " + seconds(toggleLeft) + " сек.");
        // Turning off is voluntary, so disableGunnerBrace plays the release sound and also ends
        // any running suppression sector.
        if (gunnerBraced.contains(player.m_20148_())) {
            disableGunnerBrace(player, true);
            setCooldown(player, "gunner_toggle", now + ConvoyAbilityRules.GUNNER_TOGGLE_COOLDOWN_TICKS);
            return MatchActionResult.ok("Упор отключён");
        }
        // Ground contact and crouching are checked before the weapon, so that is the first hint a
        // standing gunner sees.
        if (!player.m_20096_() || !player.m_6047_()) return MatchActionResult.failure("Для упора присядьте на устойчивой поверхности");
        if (!holdingClassPrimary(context.server(), player, "gunner")) return MatchActionResult.failure("Возьмите основной пулемёт в руки");
        int stability = gunnerStability.getOrDefault(player.m_20148_(), 0);
        // The failure text writes 60 as a literal next to the current stability.
        if (stability < ConvoyAbilityRules.GUNNER_BRACE_MIN_STABILITY) return MatchActionResult.failure("Устойчивость: " + stability + "/60");
        gunnerBraced.add(player.m_20148_());
        // Adds the speed and knockback modifiers; tickGunner adds them again each tick while the
        // brace holds.
        ensureGunnerBrace(player);
        setCooldown(player, "gunner_toggle", now + ConvoyAbilityRules.GUNNER_TOGGLE_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12011_, SoundSource.PLAYERS, 0.75F, 0.8F);
        return MatchActionResult.ok("Упор активирован: защита от отбрасывания и подавление целей");
    }

    /**
     * Suppression needs an active brace and GUNNER_SECTOR_COST stability, which is subtracted at
     * once. With 60 stability and a cost of 35 the gunner keeps 25.
     */
    private MatchActionResult activateGunnerSuppression(ServerPlayer player) {
        AbilityContext context = context(player, "gunner");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long now = player.m_284548_().m_46467_();
        long left = cooldownRemaining(player, "gunner_suppression", now);
        if (left > 0) return MatchActionResult.failure("Сектор подавления готов через " + seconds(left) + " сек.");
        if (!gunnerBraced.contains(player.m_20148_())) return MatchActionResult.failure("Сначала установите пулемёт в упор");
        int stability = gunnerStability.getOrDefault(player.m_20148_(), 0);
        if (stability < ConvoyAbilityRules.GUNNER_SECTOR_COST) return MatchActionResult.failure(
                "Для подавления нужно 35% устойчивости: сейчас " + stability + "%");
        gunnerStability.put(player.m_20148_(), stability - ConvoyAbilityRules.GUNNER_SECTOR_COST);
        // While this window lies ahead of the current tick, onGunShot applies near-miss
        // suppression along each shot line.
        gunnerSuppressionUntil.put(player.m_20148_(), now + ConvoyAbilityRules.GUNNER_SECTOR_TICKS);
        setCooldown(player, "gunner_suppression", now + ConvoyAbilityRules.GUNNER_SECTOR_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12312_, SoundSource.PLAYERS, 0.7F, 0.65F);
        return MatchActionResult.ok("Сектор подавления активен на 6 секунд");
    }

    /**
     * Observation needs the sniper rifle in hand, a reported scope aim, ground contact and full
     * focus. Focus drops to zero on use.
     */
    private MatchActionResult activateSniperObservation(ServerPlayer player) {
        AbilityContext context = context(player, "sniper");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long now = player.m_284548_().m_46467_();
        long activeLeft = Math.max(0L, sniperObservationUntil.getOrDefault(player.m_20148_(), 0L) - now);
        if (activeLeft > 0) return MatchActionResult.failure("Наблюдение уже активно ещё " + seconds(activeLeft) + " сек.");
        long left = cooldownRemaining(player, "sniper_observation", now);
        if (left > 0) return MatchActionResult.failure("Наблюдение готово через " + seconds(left) + " сек.");
        if (!holdingClassPrimary(context.server(), player, "sniper")) return MatchActionResult.failure("Возьмите снайперскую винтовку в руки");
        if (!sniperAiming.contains(player.m_20148_())) return MatchActionResult.failure("Сначала войдите в оптический прицел");
        if (!player.m_20096_()) return MatchActionResult.failure("Для наблюдения стабилизируйте позицию на земле");
        int focus = sniperFocus.getOrDefault(player.m_20148_(), 0);
        if (focus < ConvoyAbilityRules.SNIPER_FOCUS_MAX) return MatchActionResult.failure("Фокус ещё не готов: " + focus + "%");
        // Focus is reset here, and tickSniper does not refill it until observation ends.
        sniperFocus.put(player.m_20148_(), 0);
        sniperObservationUntil.put(player.m_20148_(), now + ConvoyAbilityRules.SNIPER_OBSERVATION_TICKS);
        setCooldown(player, "sniper_observation", now + ConvoyAbilityRules.SNIPER_OBSERVATION_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144231_, SoundSource.PLAYERS, 0.65F, 0.75F);
        return MatchActionResult.ok("Наблюдение активно: цели в секторе прицела видны сквозь стену");
    }

    /**
     * Per-tick class upkeep for connected participants. It measures horizontal movement since the
     * last tick, runs the matching class tick, and strips the buffs of classes the player does not
     * have or cannot use while dead or spectating.
     */
    private void tickIdentityAbilities(MinecraftServer server, MatchSession session, long tick) {
        Set<UUID> seen = new HashSet<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            seen.add(player.m_20148_());
            Vec3 position = player.m_20182_();
            // put stores the new position and returns the old one in one step. The first tick
            // after joining therefore gives zero movement.
            Vec3 previous = lastAbilityPosition.put(player.m_20148_(), position);
            // Movement ignores height, so falling or jumping straight up counts as standing still.
            // Moving from x 0, z 0 to x 3, z 4 gives 5.
            double movement = previous == null ? 0.0 : Math.sqrt(Math.pow(position.f_82479_ - previous.f_82479_, 2.0)
                    + Math.pow(position.f_82481_ - previous.f_82481_, 2.0));
            // The class is looked up each tick, so a class change takes effect on the next tick.
            String classId = selectedClassId(server, player.m_20148_());
            // Dead or spectating players, and phases other than ACTIVE, stop all class ticking and
            // lose the buffs below.
            boolean running = session.phase() == MatchPhase.ACTIVE && player.m_6084_() && !player.m_5833_();
            if (running && "scout".equals(classId)) tickScout(player, tick, movement); else {
                scoutAdrenalineUntil.remove(player.m_20148_());
                removeScoutSpeed(player);
            }
            // Any player who is not a running gunner loses the brace, without the release sound.
            if (running && "gunner".equals(classId)) tickGunner(player, tick, movement);
            else disableGunnerBrace(player, false);
            if (running && "sniper".equals(classId)) tickSniper(player, tick, movement); else {
                sniperObservationUntil.remove(player.m_20148_());
                sniperAiming.remove(player.m_20148_());
            }
            // An assault push stays tracked only while its owner is still assault and it hasn't expired.
            if (!"assault".equals(classId) || assaultPushUntil.getOrDefault(player.m_20148_(), 0L) <= tick) {
                assaultPushUntil.remove(player.m_20148_());
                assaultAffected.remove(player.m_20148_());
            }
        }
        // Positions of players no longer seen are dropped, so a rejoining player starts from zero
        // movement.
        lastAbilityPosition.keySet().removeIf(id -> !seen.contains(id));
        // Expired windows are removed for everyone, including players whose class tick did not run
        // this time.
        scoutAdrenalineUntil.entrySet().removeIf(entry -> entry.getValue() <= tick);
        sniperObservationUntil.entrySet().removeIf(entry -> entry.getValue() <= tick);
    }

    /**
     * While adrenaline lasts, the scout keeps its speed and gains no momentum. Afterwards the
     * modifier is removed and momentum is recomputed on even ticks from movement and sprinting.
     */
    private void tickScout(ServerPlayer player, long tick, double movement) {
        UUID id = player.m_20148_();
        long adrenaline = scoutAdrenalineUntil.getOrDefault(id, 0L);
        if (adrenaline > tick) { ensureScoutSpeed(player); return; }
        scoutAdrenalineUntil.remove(id);
        removeScoutSpeed(player);
        if (tick % 2L != 0L) return;
        int momentum = scoutMomentum.getOrDefault(id, 0);
        // The momentum rule lives in ConvoyAbilityRules; this method only supplies the old value,
        // the movement and the sprint flag.
        scoutMomentum.put(id, ConvoyAbilityRules.scoutMomentumAfterMovement(momentum, movement, player.m_20142_()));
    }

    /**
     * Planted means on the ground, crouching, at most 0.035 blocks of horizontal movement since
     * the last tick, and holding the class primary. A braced gunner who stops being planted loses
     * the brace and gets a notice.
     */
    private void tickGunner(ServerPlayer player, long tick, double movement) {
        UUID id = player.m_20148_();
        boolean planted = player.m_20096_() && player.m_6047_() && movement <= 0.035D
                && holdingClassPrimary(player.m_20194_(), player, "gunner");
        boolean wasBraced = gunnerBraced.contains(id);
        if (wasBraced && !planted) {
            disableGunnerBrace(player, false);
            wasBraced = false;
            PlayerNotificationService.actionBar(player, "convoy_gunner_brace_broken", 20, 35,
                    "§eУпор снят движением или сменой оружия");
        }
        // Без упора устойчивость пересчитывается через тик
        if (!wasBraced && tick % 2L != 0L) {
            return;
        }
        // Braced gunners update stability every tick, unbraced ones every other tick. The rule
        // gets both the brace and planted flags, so its result can rise or fall.
        int current = gunnerStability.getOrDefault(id, 0);
        int next = ConvoyAbilityRules.gunnerStabilityAfterTick(current, wasBraced, planted);
        gunnerStability.put(id, next);
        if (wasBraced) {
            // The modifiers are added again each tick in case something removed them, then the
            // brace ends once stability reaches zero.
            ensureGunnerBrace(player);
            if (next <= 0) {
                disableGunnerBrace(player, false);
                PlayerNotificationService.actionBar(player, "convoy_gunner_brace_empty", 40, 45,
                        "§eУстойчивость исчерпана");
            }
        }
    }

    /**
     * Focus stays frozen during observation and is only updated on even ticks.
     */
    private void tickSniper(ServerPlayer player, long tick, double movement) {
        UUID id = player.m_20148_();
        long observationUntil = sniperObservationUntil.getOrDefault(id, 0L);
        if (observationUntil > tick || tick % 2L != 0L) {
            return;
        }
        // Planted needs ground contact, no more than 0.025 blocks of horizontal movement, an
        // active scope and the rifle in hand. This limit is tighter than the gunner's 0.035.
        boolean planted = player.m_20096_() && movement <= 0.025D && sniperAiming.contains(id)
                && holdingClassPrimary(player.m_20194_(), player, "sniper");
        int current = sniperFocus.getOrDefault(id, 0);
        // The last argument is always false at this call.
        sniperFocus.put(id, ConvoyAbilityRules.sniperFocusAfterTick(current, planted, false));
    }

    /**
     * Called when a player is hurt. Any hurt breaks scout stealth, and a medic records the tick so
     * a revive in progress fails.
     */
    public synchronized void onPlayerHurt(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // Любой урон мгновенно снимает невидимость разведчика
        breakScoutStealth(player, "§cПолучение урона сняло невидимость");
        String role = selectedClassId(player.m_20194_(), player.m_20148_());
        if ("medic".equals(role)) {
            lastMedicDamageTick.put(player.m_20148_(), player.m_284548_().m_46467_());
        }
    }
    /**
     * Called for actions that should expose a scout. Players who are not stealthed are left alone,
     * and a blank action name is shown as a generic word.
     */
    public synchronized void onPlayerAction(ServerPlayer player, String action) {
        if (player == null || player.m_20194_() == null) return;
        if (!isScoutStealthed(player)) return;
        String msg = action == null || action.isBlank() ? "действие" : action;
        breakScoutStealth(player, "§e" + msg + " сняло невидимость");
    }

    /**
     * Incoming damage goes to ConvoyAbilityRules.gunnerDamage with the brace flag, so a braced
     * gunner takes whatever that rule returns and everyone else is handled by the same call.
     */
    public synchronized float modifyIncomingDamage(ServerPlayer player, float amount) {
        if (player == null) {
            return amount;
        }
        return ConvoyAbilityRules.gunnerDamage(amount, gunnerBraced.contains(player.m_20148_()));
    }

    /**
     * Aims up to 6 blocks without stopping at fluids. The charge goes into the block next to the
     * hit face and faces outward from it.
     */
    private MatchActionResult placeChargeFromAim(ServerPlayer player) {
        HitResult hit = player.m_19907_(6.0D, 1.0F, false);
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) {
            return MatchActionResult.failure("Наведитесь на поверхность в пределах 6 блоков");
        }
        return placeCharge(player, block.m_82425_().m_121945_(block.m_82434_()), block.m_82434_());
    }

    /**
     * Overload for callers without a clicked face; the player's horizontal facing aims a breach
     * charge.
     */
    public synchronized MatchActionResult placeCharge(ServerPlayer player, BlockPos position) {
        return placeCharge(player, position, player == null ? Direction.UP : player.m_6350_());
    }
    /**
     * Plants a charge after class validation. Limits: at most two per owner, none within 1.5
     * blocks of the owner's other charges in the same dimension, none within 8 blocks of a
     * spawn-protected participant. The charge takes the owner's current type.
     */
    public synchronized MatchActionResult placeCharge(ServerPlayer player, BlockPos position, Direction facing) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // The list is created on first use and kept even if a later check fails.
        List<PlacedCharge> owned = charges.computeIfAbsent(player.m_20148_(), key -> new ArrayList<>());
        if (owned.size() >= 2) {
            return MatchActionResult.failure("Уже установлено максимум зарядов: 2");
        }
        Vec3 center = Vec3.m_82512_(position);
        // Distances are between block centers. Adjacent blocks are 1.0 apart and diagonal
        // neighbors about 1.41, so both are rejected; a one-block gap gives 2.0 and is allowed.
        boolean tooClose = owned.stream().anyMatch(charge -> charge.dimension().equals(dimension(player))
                && Vec3.m_82512_(charge.position()).m_82554_(center) < 1.5D);
        if (tooClose) {
            return MatchActionResult.failure("Заряды нельзя ставить вплотную друг к другу");
        }
        if (nearProtectedSpawn(context.server(), context.session(), player, center)) {
            return MatchActionResult.failure("Нельзя ставить заряд рядом с активной точкой появления");
        }
        // Later type switches do not affect charges already planted.
        DemolitionChargeType type = demolitionChargeType.getOrDefault(player.m_20148_(), DemolitionChargeType.BLAST);
        // A null facing falls back to UP, so explodeCharge always has a direction.
        Direction safeFacing = facing == null ? Direction.UP : facing;
        owned.add(new PlacedCharge(context.session().id(), player.m_20148_(), context.member().team(),
                dimension(player), position, type, safeFacing));
        player.m_284548_().m_8767_(
                type == DemolitionChargeType.BREACH ? ParticleTypes.f_123797_ : ParticleTypes.f_175830_,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                12,
                0.18D,
                0.18D,
                0.18D,
                0.02D);
        player.m_284548_().m_5594_(
                null,
                position,
                SoundEvents.f_12522_,
                SoundSource.PLAYERS,
                0.8F,
                type == DemolitionChargeType.BREACH ? 1.25F : 0.8F);
        // The count in the notice is read after adding, so a second charge shows 2/2.
        PlayerNotificationService.actionBar(player, "convoy_charge_placed", 40, 55,
                "§6Установлен " + demolitionTypeLabel(type) + " §8• §f" + owned.size()
                        + "/2 §8• §7удерживайте V для подрыва");
        return MatchActionResult.ok("Установлен " + demolitionTypeLabel(type));
    }

    /**
     * Moves to the type that DemolitionChargeType.next() returns, starting from BLAST. Charges
     * already planted keep the type they were placed with.
     */
    private MatchActionResult switchDemolitionCharge(ServerPlayer player) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        DemolitionChargeType next = demolitionChargeType.getOrDefault(
                        player.m_20148_(), DemolitionChargeType.BLAST)
                .next();
        demolitionChargeType.put(player.m_20148_(), next);
        player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_12490_.get(),
                SoundSource.PLAYERS,
                0.55F,
                next == DemolitionChargeType.BREACH ? 1.35F : 0.85F);
        return MatchActionResult.ok("Выбран " + demolitionTypeLabel(next));
    }

    /**
     * Detonates every charge of the caller. The list is removed first, so charges that cannot
     * explode, because they belong to another match or their level is gone, are discarded too.
     */
    public synchronized MatchActionResult detonateCharges(ServerPlayer player) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        List<PlacedCharge> owned = charges.remove(player.m_20148_());
        if (owned == null || owned.isEmpty()) {
            return MatchActionResult.failure("Нет установленных зарядов");
        }
        int detonated = 0;
        for (PlacedCharge charge : owned) {
            // Charges stamped with a different match id are dropped silently.
            if (!charge.matchId().equals(context.session().id())) {
                continue;
            }
            ServerLevel level = level(context.server(), charge.dimension());
            // A dimension without a loaded level skips the charge, and it is not counted.
            if (level == null) {
                continue;
            }
            explodeCharge(level, player, context.session(), context.member(), charge);
            detonated++;
        }
        // The count notice is sent even when it is zero, and the result is then a failure.
        PlayerNotificationService.actionBar(player, "convoy_charge_detonated", 40, 50,
                "§cПодорвано зарядов: §f" + detonated);
        return detonated > 0
                ? MatchActionResult.ok("Заряды подорваны: " + detonated)
                : MatchActionResult.failure("Установленные заряды недоступны");
    }

    /**
     * Train control tool; it needs an active convoy object within the control radius plus 2
     * blocks. An escort engineer cancels an active defense brake, and otherwise boosts only when
     * no defenders are in the zone and the convoy is escorted. A defense engineer applies the
     * brake unless the train is already stopped.
     */
    public synchronized MatchActionResult activateMechanic(ServerPlayer player) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        ConvoyState state = ConvoySavedData.get(context.server()).state().orElse(null);
        if (state == null || state.phase() != ConvoyPhase.ACTIVE || !state.hasObject()) {
            return MatchActionResult.failure("Состав сейчас недоступен для обслуживания");
        }
        if (!nearObject(player, state)) {
            return MatchActionResult.failure("Подойдите ближе к управляющей части состава");
        }
        long now = player.m_284548_().m_46467_();
        long left = cooldownRemaining(player, "mechanic", now);
        if (left > 0L) {
            return MatchActionResult.failure("Инструмент перезаряжается: " + seconds(left) + " сек.");
        }
        if (context.member().team() == state.escortTeam()) {
            // Сопровождение сначала снимает активный тормоз защиты, иначе включает форсаж
            if (now < brakeUntil && brakeTeam == state.defenseTeam()) {
                brakeUntil = 0L;
                brakeTeam = MatchTeam.NONE;
                // Cancelling the brake uses a fixed 400-tick cooldown, also shown on the wrench
                // item.
                setCooldown(player, "mechanic", now + 400L);
                // The item cooldown is only the client-visible timer; cooldownUntil is what
                // actually blocks the next use.
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 400);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§9Инженер сопровождения снял аварийный тормоз");
                return MatchActionResult.ok("Аварийный тормоз снят");
            }
            // Boost needs zero defenders in the zone and the escorted control state.
            if (state.defensePlayersInZone() <= 0 && state.controlState() == ConvoyControlState.ESCORTED) {
                boostUntil = now + ConvoyAbilityRules.MECHANIC_BOOST_TICKS;
                boostTeam = context.member().team();
                setCooldown(player, "mechanic", now + ConvoyAbilityRules.MECHANIC_COOLDOWN_TICKS);
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), ConvoyAbilityRules.MECHANIC_COOLDOWN_TICKS);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§bФорсаж двигателя активирован §8• §fскорость состава +15%");
                return MatchActionResult.ok("Форсаж двигателя активирован");
            }
            return MatchActionResult.failure("Форсаж доступен только при чистой зоне сопровождения");
        }
        if (context.member().team() == state.defenseTeam()) {
            // The brake is refused only when the drive command is not FORWARD and actual speed is
            // below 0.01. A train commanded FORWARD but standing still can still be braked; one on
            // STOP moving at 0.005 cannot.
            if (!(state.driveCommand() != ConvoyDriveCommand.FORWARD && Math.abs(state.actualSpeed()) < 0.01D)) {
                brakeUntil = now + ConvoyAbilityRules.MECHANIC_BRAKE_TICKS;
                brakeTeam = context.member().team();
                setCooldown(player, "mechanic", now + ConvoyAbilityRules.MECHANIC_COOLDOWN_TICKS);
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), ConvoyAbilityRules.MECHANIC_COOLDOWN_TICKS);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§cАварийный тормоз активирован §8• §fсостав временно остановлен");
                return MatchActionResult.ok("Аварийный тормоз активирован");
            }
            return MatchActionResult.failure("Состав уже остановлен");
        }
        // Teams that are neither escort nor defense get no effect.
        return MatchActionResult.failure("Командная роль Convoy не определена");
    }

    /**
     * Stores the next structure type, with null meaning BARRICADE, and shows its part cost.
     */
    public synchronized void selectEngineerStructure(ServerPlayer player,
            EngineerStructureType structure) {
        if (player == null) {
            return;
        }
        EngineerStructureType selected = structure == null ? EngineerStructureType.BARRICADE : structure;
        engineerSelection.put(player.m_20148_(), selected);
        PlayerNotificationService.actionBar(player, "convoy_engineer_selection", 40, 50,
                "§6Инженер §8• §f" + structureLabel(selected) + " §8• §e" + selected.cost()
                        + " деталей");
    }
    public synchronized void setEngineerRotation(ServerPlayer player, int quarterTurns) {
        if (player == null) return;
        // floorMod keeps rotation in 0..3, so -1 becomes 3 and 5 becomes 1.
        engineerRotation.put(player.m_20148_(), Math.floorMod(quarterTurns, 4));
    }

    /**
     * Unknown or null players read as BARRICADE, matching the default used when placing.
     */
    public synchronized EngineerStructureType selectedEngineerStructure(UUID playerId) {
        if (playerId == null) return EngineerStructureType.BARRICADE;
        return engineerSelection.getOrDefault(playerId, EngineerStructureType.BARRICADE);
    }

    /**
     * A block placed as part of a structure, with the state it was placed with. Removal and
     * hasCore compare the world against this state's block.
     */
    private record StructureBlock(BlockPos position, BlockState state) {
    }

    /**
     * Wrench use on a block. On a structure block it dismantles when asked, otherwise repairs if
     * damaged, upgrades if below the maximum level, reloads a turret, or reports status, in that
     * order. Elsewhere it places the selected structure.
     */
    public synchronized MatchActionResult handleEngineerWrench(ServerPlayer player, BlockPos clickedPos,
                                                               Direction clickedFace, boolean dismantle) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // The lookup matches any block of any structure in the player's dimension, so enemy
        // structures also reach repair and upgrade, which check the team themselves.
        PlacedEngineerStructure existing = structureAt(dimension(player), clickedPos);
        if (existing != null) {
            // Dismantling takes precedence, so a damaged structure can still be taken down.
            if (dismantle) {
                return dismantleEngineerStructure(player, existing);
            }
            if (existing.health() < existing.maximumHealth()) {
                return repairEngineerStructure(player, context, existing);
            }
            if (existing.level() < ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL) {
                return upgradeEngineerStructure(player, context, existing);
            }
            if (existing.type() == EngineerStructureType.TURRET) {
                return reloadEngineerTurret(player, context, existing);
            }
            return MatchActionResult.ok(structureStatus(existing));
        }
        if (dismantle) {
            return MatchActionResult.failure("Наведитесь на собственное сооружение");
        }
        return placeEngineerStructure(player, clickedPos, clickedFace);
    }

    /**
     * Builds the selected structure next to the clicked face. Checks run in order: context, face,
     * build cooldown, parts, total limit, per-type limit, range, then the layout checks. Parts are
     * spent only after every block has been placed.
     */
    public synchronized MatchActionResult placeEngineerStructure(ServerPlayer player, BlockPos clickedPos,
                                                                  Direction clickedFace) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // Building against the underside of a block is refused.
        if (clickedPos == null || clickedFace == Direction.DOWN) {
            return MatchActionResult.failure("Выберите устойчивую поверхность");
        }
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "mechanic_build", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Строительный модуль готов через " + seconds(remaining) + " сек.");
        }
        EngineerStructureType type = selectedEngineerStructure(player.m_20148_());
        // An engineer without an entry starts with ENGINEER_PARTS_MAX parts.
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
        if (parts < type.cost()) {
            return MatchActionResult.failure("Недостаточно деталей: " + parts + "/" + type.cost());
        }
        List<PlacedEngineerStructure> owned = engineerStructures.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>());
        if (owned.size() >= ConvoyAbilityRules.ENGINEER_MAX_STRUCTURES) {
            return MatchActionResult.failure("Лимит активных сооружений: 3");
        }
        // The per-type limit counts only this owner's structures.
        long sameType = owned.stream().filter(value -> value.type() == type).count();
        if (sameType >= type.perOwnerLimit()) {
            return MatchActionResult.failure("Лимит сооружения «" + structureLabel(type) + "»: " + type.perOwnerLimit());
        }
        // The structure's origin is the block adjacent to the clicked face.
        BlockPos origin = clickedPos.m_121945_(clickedFace);
        // Range is measured from the player's feet to the center of the origin block.
        if (player.m_20182_().m_82554_(Vec3.m_82512_(origin)) > ConvoyAbilityRules.ENGINEER_PLACEMENT_RANGE) {
            return MatchActionResult.failure("Точка установки слишком далеко");
        }
        // The player's horizontal facing is turned by the stored number of quarter turns.
        Direction facing = EngineerStructureLayout.rotate(
                player.m_6350_(),
                engineerRotation.getOrDefault(player.m_20148_(), 0)
        );
        List<EngineerStructureLayout.WorldPart> layout = EngineerStructureLayout.world(type, origin, facing);
        // A blank result means every check passed; otherwise it is the text of the first failure.
        String invalid = validateEngineerPlacement(player, context, origin, layout);
        if (!invalid.isBlank()) {
            return MatchActionResult.failure(invalid);
        }
        ArrayList<StructureBlock> placed = new ArrayList<>();
        for (EngineerStructureLayout.WorldPart part : layout) {
            // Flag 3 updates neighbors and sends the change to clients.
            player.m_284548_().m_7731_(part.position(), part.state(), 3);
            placed.add(new StructureBlock(part.position(), part.state()));
        }
        engineerParts.put(player.m_20148_(), parts - type.cost());
        // A new structure starts at level 1 with full health, and its build cost counts as
        // invested parts.
        PlacedEngineerStructure structure = new PlacedEngineerStructure(
                UUID.randomUUID(),
                context.session().id(),
                player.m_20148_(),
                context.member().team(),
                dimension(player),
                type,
                facing,
                origin,
                List.copyOf(placed),
                type.maximumHealth(),
                type.maximumHealth(),
                time
        );
        owned.add(structure);
        // A new turret's dispensers are filled to match its starting ammo.
        if (type == EngineerStructureType.TURRET) {
            syncTurretDispenser(player.m_284548_(), structure);
        }
        // The short item cooldown on the wrench below is separate from this build cooldown.
        setCooldown(player, "mechanic_build", time + ConvoyAbilityRules.ENGINEER_BUILD_COOLDOWN_TICKS);
        player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 12);
        player.m_284548_().m_5594_(null, origin, SoundEvents.f_11669_, SoundSource.PLAYERS, 0.62f, 1.25f);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, origin.m_123341_() + 0.5, origin.m_123342_() + 0.6,
                origin.m_123343_() + 0.5, 14, 0.65, 0.45, 0.65, 0.02);
        ConvoyClassManager.get().recordStructurePlaced(player);
        // The reply writes the parts cap as 100 literally.
        return MatchActionResult.ok("Построено: " + structureLabel(type) + " • детали " + (parts - type.cost()) + "/100");
    }

    /**
     * Returns the first placement problem as text, or a blank string. It checks the train
     * exclusion radius, spawn protection and, for every part, free space, support below foundation
     * parts, rails in the 3x3x3 block around the part, and overlap with another structure.
     */
    private String validateEngineerPlacement(ServerPlayer player, AbilityContext context,
                                             BlockPos origin, List<EngineerStructureLayout.WorldPart> layout) {
        ConvoyState convoy = ConvoySavedData.get(context.server()).state().orElse(null);
        // The train check applies only in the train's own dimension.
        if (convoy != null && convoy.hasObject() && convoy.objectDimension().equals(dimension(player))) {
            Vec3 convoyCenter = new Vec3(
                    convoy.objectX() + 0.5,
                    convoy.objectY() + 0.5,
                    convoy.objectZ() + 0.5
            );
            if (convoyCenter.m_82554_(Vec3.m_82512_(origin)) < ConvoyAbilityRules.ENGINEER_TRAIN_EXCLUSION_RADIUS) {
                return "Нельзя строить на пути или вплотную к составу";
            }
        }
        if (nearProtectedSpawn(context.server(), context.session(), player, Vec3.m_82512_(origin))) {
            return "Нельзя строить рядом с защищённой точкой появления";
        }
        for (EngineerStructureLayout.WorldPart part : layout) {
            BlockState existing = player.m_284548_().m_8055_(part.position());
            // Only replaceable blocks, such as air or grass, may be overwritten.
            if (!existing.m_247087_()) {
                return "Часть сооружения пересекается с блоками";
            }
            // A foundation part needs a non-replaceable block directly below it; parts of the
            // layout do not count as support here.
            if (part.foundation()
                    && player.m_284548_().m_8055_(part.position().m_7495_()).m_247087_()) {
                return "Для сооружения нужна сплошная опора";
            }
            // Scans the 27 positions around each part, the part itself included.
            for (BlockPos scan : BlockPos.m_121940_(
                    part.position().m_7918_(-1, -1, -1),
                    part.position().m_7918_(1, 1, 1))) {
                if (player.m_284548_().m_8055_(scan).m_204336_(BlockTags.f_13034_)) {
                    return "Нельзя перекрывать рельсы инженерными сооружениями";
                }
            }
            // Overlap with any team's structure is rejected.
            if (structureAt(dimension(player), part.position()) != null) {
                return "Сооружения не могут пересекаться";
            }
        }
        return "";
    }

    /**
     * Repairs by ENGINEER_REPAIR_AMOUNT for ENGINEER_REPAIR_COST parts. The team test uses the
     * owning team, not the effective team of a hacked structure.
     */
    private MatchActionResult repairEngineerStructure(ServerPlayer player, AbilityContext context,
                                                       PlacedEngineerStructure structure) {
        if (structure.team() != context.member().team()) {
            return MatchActionResult.failure("Вражеское сооружение нельзя ремонтировать");
        }
        if (structure.health() >= structure.maximumHealth()) {
            return MatchActionResult.failure("Сооружение уже полностью исправно");
        }
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
        if (parts < ConvoyAbilityRules.ENGINEER_REPAIR_COST) {
            return MatchActionResult.failure("Для ремонта нужно 8 деталей");
        }
        // repair() returns the points actually restored, capped by the maximum. The full cost is
        // still charged when fewer points were missing.
        int restored = structure.repair(ConvoyAbilityRules.ENGINEER_REPAIR_AMOUNT);
        // The statistic records the restored points rather than the nominal amount.
        ConvoyClassManager.get().recordRepair(player, restored);
        engineerParts.put(player.m_20148_(), parts - ConvoyAbilityRules.ENGINEER_REPAIR_COST);
        player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.48f, 1.65f);
        player.m_284548_().m_8767_(ParticleTypes.f_175828_, structure.origin().m_123341_() + 0.5,
                structure.origin().m_123342_() + 0.8, structure.origin().m_123343_() + 0.5,
                10, 0.45, 0.45, 0.45, 0.03);
        return MatchActionResult.ok("Ремонт: +" + restored + " прочности • " + structure.health()
                + "/" + structure.maximumHealth());
    }

    /**
     * Advances an upgrade by one block per wrench use. The next level's layout is validated and
     * split into the blocks that differ from the current level. Each use places the next block for
     * its share of the total cost, and the last block swaps in the new layout and raises the
     * level.
     */
    private MatchActionResult upgradeEngineerStructure(ServerPlayer player, AbilityContext context,
                                                        PlacedEngineerStructure structure) {
        long time = player.m_284548_().m_46467_();
        // Upgrading uses the effective team: during a hack the hackers may add blocks and the
        // owners may not.
        if (effectiveEngineerTeam(structure, time) != context.member().team()) {
            return MatchActionResult.failure("Вражеское сооружение нельзя улучшать");
        }
        int nextLevel = structure.level() + 1;
        if (nextLevel > ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL) {
            return MatchActionResult.ok(structureStatus(structure));
        }
        List<EngineerStructureLayout.WorldPart> upgradedLayout =
                EngineerStructureLayout.world(structure.type(), nextLevel, structure.origin(), structure.facing());
        // Validation runs on every use, so new obstacles stop an upgrade midway.
        String blocked = validateEngineerUpgradeLayout(player.m_284548_(), structure, upgradedLayout);
        if (!blocked.isBlank()) {
            return MatchActionResult.failure(blocked);
        }
        // Steps are recomputed on each use from the current level's template, so their list and
        // order stay the same between uses at one level.
        List<EngineerStructureLayout.WorldPart> steps = engineerUpgradeSteps(structure, upgradedLayout);
        if (steps.isEmpty()) {
            return MatchActionResult.failure("Шаблон следующего уровня не содержит визуальных изменений");
        }
        // The first use toward a level starts at step 0; later uses keep the stored index.
        if (!structure.upgradingTo(nextLevel)) {
            structure.beginUpgrade(nextLevel);
        }
        // The index is capped at the last step.
        int stepIndex = Math.min(structure.upgradeStepIndex(), steps.size() - 1);
        int totalCost = ConvoyAbilityRules.engineerUpgradeCost(structure.type().cost(), nextLevel);
        // ConvoyAbilityRules prices each step from the total cost, the step count and the index,
        // so rounding can make steps cost different amounts.
        int stepCost = ConvoyAbilityRules.engineerUpgradeStepCost(totalCost, steps.size(), stepIndex);
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
        if (parts < stepCost) {
            return MatchActionResult.failure("Для следующего блока улучшения нужно " + stepCost
                    + " деталей • доступно " + parts);
        }

        EngineerStructureLayout.WorldPart step = steps.get(stepIndex);
        BlockEntity replacedBlockEntity = player.m_284548_().m_7702_(step.position());
        // The dispenser is emptied before its block is replaced, so its arrows do not drop into
        // the world.
        if (replacedBlockEntity instanceof DispenserBlockEntity dispenser) {
            dispenser.m_6211_();
            dispenser.m_6596_();
        }
        player.m_284548_().m_7731_(step.position(), step.state(), 3);
        // The stored block list gets the new state, replacing any entry at the same position.
        structure.upsertBlock(new StructureBlock(step.position(), step.state()));
        // Progress advances only after the block is in place.
        structure.advanceUpgradeStep();
        ConvoyClassManager.get().recordUpgradeStep(player);
        // Each step adds to the invested parts that dismantle and checkpoint refunds are based on.
        structure.addInvestment(stepCost);
        int remainingParts = parts - stepCost;
        engineerParts.put(player.m_20148_(), remainingParts);
        // A 4-tick wrench cooldown spaces the clicks.
        player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 4);
        player.m_284548_().m_5594_(null, step.position(), SoundEvents.f_11671_, SoundSource.PLAYERS,
                0.48f, 1.35f + Math.min(0.25f, stepIndex * 0.025f));
        player.m_284548_().m_8767_(ParticleTypes.f_175830_,
                step.position().m_123341_() + 0.5,
                step.position().m_123342_() + 0.5,
                step.position().m_123343_() + 0.5,
                7, 0.22, 0.22, 0.22, 0.025);
        player.m_284548_().m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, step.state()),
                step.position().m_123341_() + 0.5,
                step.position().m_123342_() + 0.5,
                step.position().m_123343_() + 0.5,
                8, 0.28, 0.28, 0.28, 0.05);
        // Turret dispensers may have been added or replaced, so the head turns to the current yaw
        // and ammo is spread again.
        if (structure.type() == EngineerStructureType.TURRET) {
            updateTurretHead(player.m_284548_(), structure);
            syncTurretDispenser(player.m_284548_(), structure);
        }

        int completed = structure.upgradeStepIndex();
        // After the last step, the final layout is applied in full. completeUpgrade then raises
        // the level, maximum, health and stock.
        if (completed >= steps.size()) {
            // The old maximum is kept so the reply can show how much health the level added.
            int oldMaximum = structure.maximumHealth();
            finishEngineerStructureVisual(player.m_284548_(), structure, upgradedLayout);
            structure.completeUpgrade();
            if (structure.type() == EngineerStructureType.TURRET) {
                // The barrel index restarts so it stays within the new dispenser count.
                structure.resetTurretBarrel();
                updateTurretHead(player.m_284548_(), structure);
                syncTurretDispenser(player.m_284548_(), structure);
            }
            player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11669_, SoundSource.PLAYERS,
                    0.82f, 1.05f + nextLevel * 0.14f);
            for (StructureBlock block : structure.blocks()) {
                player.m_284548_().m_8767_(ParticleTypes.f_175830_,
                        block.position().m_123341_() + 0.5,
                        block.position().m_123342_() + 0.5,
                        block.position().m_123343_() + 0.5,
                        2, 0.22, 0.22, 0.22, 0.025);
            }
            return MatchActionResult.ok("Сборка завершена • уровень " + structure.level()
                    + " активирован • HP +" + (structure.maximumHealth() - oldMaximum)
                    + " • детали " + remainingParts + "/100");
        }
        // The remaining cost is whatever the rules say is left after the completed steps.
        int remainingCost = ConvoyAbilityRules.engineerUpgradeRemainingCost(totalCost, steps.size(), completed);
        return MatchActionResult.ok("Сборка уровня " + nextLevel + " • блок " + completed + "/" + steps.size()
                + " • списано " + stepCost + " • осталось вложить " + remainingCost
                + " • детали " + remainingParts + "/100");
    }

    /**
     * Returns the target-level blocks whose state differs from the current-level template. They
     * are ordered by height, then foundation parts first, then Manhattan distance to the origin in
     * x and z, then x, then z, so a build rises from the ground and spreads out from the center.
     */
    private List<EngineerStructureLayout.WorldPart> engineerUpgradeSteps(PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Шаги — блоки целевой формы, которые отличаются от текущей формы сооружения.
        Map<BlockPos, BlockState> currentStates = new HashMap<>();
        // The current shape comes from the layout template for the current level, not from the
        // world. Blocks changed in the world therefore still count as done.
        for (EngineerStructureLayout.WorldPart part : EngineerStructureLayout.world(structure.type(), structure.level(), structure.origin(), structure.facing())) currentStates.put(part.position(), part.state());
        ArrayList<EngineerStructureLayout.WorldPart> steps = new ArrayList<>();
        for (EngineerStructureLayout.WorldPart part : target) {
            // Positions holding an identical state are not steps; new positions and changed states
            // are.
            BlockState current = currentStates.get(part.position()); if (current != null && current.equals(part.state())) continue;
            steps.add(part);
        }
        // Сначала нижние слои и опоры, затем координаты ближе к основанию.
        steps.sort(Comparator.comparingInt((EngineerStructureLayout.WorldPart part) -> part.position().m_123342_())
                .thenComparingInt(part -> part.foundation() ? 0 : 1)
                .thenComparingInt(part -> Math.abs(part.position().m_123341_() - structure.origin().m_123341_()) + Math.abs(part.position().m_123343_() - structure.origin().m_123343_()))
                .thenComparingInt(part -> part.position().m_123341_())
                .thenComparingInt(part -> part.position().m_123343_()));
        // The immutable copy keeps callers from changing the order that step indices rely on.
        return List.copyOf(steps);
    }

    private String validateEngineerUpgradeLayout(ServerLevel level, PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Пустая строка означает, что улучшенная форма помещается на месте.
        if (level == null || structure == null || target == null || target.isEmpty()) return "Шаблон улучшения недоступен";
        // Positions the structure already owns may be overwritten and may touch rails.
        Set<BlockPos> oldPositions = new HashSet<>();
        for (StructureBlock block : structure.blocks()) oldPositions.add(block.position());
        Set<BlockPos> targetPositions = new HashSet<>();
        for (EngineerStructureLayout.WorldPart part : target) targetPositions.add(part.position());
        for (EngineerStructureLayout.WorldPart part : target) {
            // Пересечение с другим сооружением запрещено.
            PlacedEngineerStructure occupied = structureAt(structure.dimension(), part.position());
            // Another structure in the way blocks the upgrade; the structure itself does not.
            if (occupied != null && occupied != structure) return "Улучшению мешает другое инженерное сооружение";
            // New positions need replaceable blocks; old positions already belong to the
            // structure.
            BlockState existing = level.m_8055_(part.position()); if (!oldPositions.contains(part.position()) && !existing.m_247087_()) return "Для улучшенной формы недостаточно свободного места";
            if (part.foundation()) {
                BlockPos support = part.position().m_7495_();
                // A foundation part is supported either by another target part below it or by a
                // non-replaceable world block.
                if (!targetPositions.contains(support) && level.m_8055_(support).m_247087_()) return "Расширенной конструкции не хватает опоры";
            }
            for (BlockPos scan : BlockPos.m_121940_(part.position().m_7918_(-1,-1,-1), part.position().m_7918_(1,1,1))) {
                // Rails next to new positions block the upgrade, while rails already touching the
                // structure's old blocks do not.
                if (!oldPositions.contains(scan) && level.m_8055_(scan).m_204336_(BlockTags.f_13034_)) return "Улучшение не может перекрывать рельсы";
            }
        }
        return "";
    }

    /**
     * Makes the world match the target layout after the last upgrade step and stores that layout
     * as the structure's blocks.
     */
    private void finishEngineerStructureVisual(ServerLevel level, PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Старые блоки вне новой формы убираются, только если их не заменили чем-то другим.
        Set<BlockPos> targetPositions = new HashSet<>(); for (EngineerStructureLayout.WorldPart part : target) targetPositions.add(part.position());
        // A copy is iterated because replaceBlocks swaps the list at the end.
        for (StructureBlock old : List.copyOf(structure.blocks())) {
            if (targetPositions.contains(old.position())) continue;
            // A block that no longer matches its old block is left alone unless it is a dispenser,
            // which is still removed.
            BlockState current = level.m_8055_(old.position()); if (current.m_60734_() != old.state().m_60734_() && !current.m_60713_(Blocks.f_50061_)) continue;
            // The dispenser is emptied before removal so its arrows do not spill.
            BlockEntity removedBlockEntity = level.m_7702_(old.position()); if (removedBlockEntity instanceof DispenserBlockEntity dispenser) { dispenser.m_6211_(); dispenser.m_6596_(); }
            level.m_7731_(old.position(), Blocks.f_50016_.m_49966_(), 3);
        }
        List<StructureBlock> placed = new ArrayList<>();
        // Only positions that differ are rewritten, but every target position is recorded in the
        // new block list.
        for (EngineerStructureLayout.WorldPart part : target) { if (!level.m_8055_(part.position()).equals(part.state())) { BlockEntity replacedBlockEntity = level.m_7702_(part.position()); if (replacedBlockEntity instanceof DispenserBlockEntity dispenser) { dispenser.m_6211_(); dispenser.m_6596_(); } level.m_7731_(part.position(), part.state(), 3); } placed.add(new StructureBlock(part.position(), part.state())); }
        structure.replaceBlocks(List.copyOf(placed));
    }

    /**
     * Builds the inspection text: type, level and health, then turret ammo or supply stock, and
     * below the maximum level either upgrade progress or the full cost and block count.
     */
    private String structureStatus(PlacedEngineerStructure structure) {
        if (structure == null) return "Сооружение не найдено";
        StringBuilder status = new StringBuilder(structureLabel(structure.type())).append(" • уровень ").append(structure.level()).append(" • HP ").append(structure.health()).append("/").append(structure.maximumHealth());
        if (structure.type() == EngineerStructureType.TURRET) status.append(" • стрелы ").append(structure.turretAmmo()).append("/").append(structure.turretAmmoCapacity());
        else if (structure.type() == EngineerStructureType.SUPPLY_STATION) status.append(" • комплекты ").append(structure.supplyAmmoKits()).append(" • металлолом ").append(structure.supplyScrap()).append(" • стрелы ").append(structure.supplyArrowStock());
        if (structure.level() < ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL) {
            int nextLevel = structure.level() + 1;
            int totalCost = ConvoyAbilityRules.engineerUpgradeCost(structure.type().cost(), nextLevel);
            List<EngineerStructureLayout.WorldPart> target = EngineerStructureLayout.world(structure.type(), nextLevel, structure.origin(), structure.facing());
            int totalSteps = engineerUpgradeSteps(structure, target).size();
            // Progress is shown only once an upgrade toward the next level has started and has
            // steps.
            if (structure.upgradingTo(nextLevel) && totalSteps > 0) {
                int completed = Math.min(structure.upgradeStepIndex(), totalSteps);
                int remaining = ConvoyAbilityRules.engineerUpgradeRemainingCost(totalCost, totalSteps, completed);
                status.append(" • сборка ур.").append(nextLevel).append(" ").append(completed).append("/").append(totalSteps).append(" • осталось ").append(remaining);
            } else status.append(" • улучшение ").append(totalCost).append(" • блоков ").append(totalSteps);
        }
        return status.toString();
    }

    /**
     * Reloads ENGINEER_TURRET_RELOAD_AMOUNT arrows for ENGINEER_TURRET_RELOAD_COST parts. A full
     * turret returns its status as success, and parts are charged only when at least one arrow was
     * added.
     */
    private MatchActionResult reloadEngineerTurret(ServerPlayer player, AbilityContext context, PlacedEngineerStructure structure) {
        long time = player.m_284548_().m_46467_();
        // The effective team counts, so owners cannot reload a turret while it is hacked.
        if (effectiveEngineerTeam(structure, time) != context.member().team()) return MatchActionResult.failure("Вражескую турель нельзя перезаряжать");
        if (structure.turretAmmo() >= structure.turretAmmoCapacity()) return MatchActionResult.ok("Турель: " + structure.turretAmmo() + "/" + structure.turretAmmoCapacity() + " стрел • прочность " + structure.health() + "/" + structure.maximumHealth());
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
        if (parts < ConvoyAbilityRules.ENGINEER_TURRET_RELOAD_COST) return MatchActionResult.failure("Для перезарядки нужно 5 деталей");
        // addTurretAmmo returns the new count after the rules' cap, so the difference is what was
        // actually loaded.
        int before = structure.turretAmmo(); int after = structure.addTurretAmmo(ConvoyAbilityRules.ENGINEER_TURRET_RELOAD_AMOUNT); int loaded = after - before;
        if (loaded <= 0) return MatchActionResult.failure("Турель уже полностью заряжена");
        engineerParts.put(player.m_20148_(), parts - ConvoyAbilityRules.ENGINEER_TURRET_RELOAD_COST); syncTurretDispenser(player.m_284548_(), structure);
        player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.65F, 1.35F);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, structure.origin().m_123341_()+0.5, structure.origin().m_123342_()+2.35, structure.origin().m_123343_()+0.5, 8, 0.25, 0.2, 0.25, 0.02);
        return MatchActionResult.ok("Турель перезаряжена: +" + loaded + " стрел • " + after + "/" + structure.turretAmmoCapacity() + " • детали " + (parts - ConvoyAbilityRules.ENGINEER_TURRET_RELOAD_COST) + "/100");
    }

    /**
     * Only the owner may dismantle. The refund is a percentage of invested parts with integer
     * division: 45 invested at a 60 percent refund returns 27. The blocks are removed and the new
     * total is capped at ENGINEER_PARTS_MAX.
     */
    private MatchActionResult dismantleEngineerStructure(ServerPlayer player, PlacedEngineerStructure structure) {
        if (!structure.ownerId().equals(player.m_20148_())) return MatchActionResult.failure("Разбирать можно только собственные сооружения");
        int refund = structure.investedParts() * ConvoyAbilityRules.ENGINEER_DISMANTLE_REFUND_PERCENT / 100; removeEngineerStructure(player.m_20194_(), structure, false, "разобрано");
        int parts = Math.min(ConvoyAbilityRules.ENGINEER_PARTS_MAX, engineerParts.getOrDefault(player.m_20148_(), 0) + refund); engineerParts.put(player.m_20148_(), parts);
        return MatchActionResult.ok("Сооружение разобрано • возвращено " + refund + " деталей • " + parts + "/100");
    }

    /**
     * Called when a player hits a block. Returns false only when the block is not part of a
     * structure. For structure blocks it returns true even when no damage is dealt because of
     * phase, pause, team or the 6-tick spacing.
     */
    public synchronized boolean onEngineerStructureHit(ServerPlayer attacker, BlockPos position) {
        if (attacker == null || attacker.m_20194_() == null || position == null) return false;
        PlacedEngineerStructure structure = structureAt(dimension(attacker), position); if (structure == null) return false;
        // Attacking a structure breaks the attacker's stealth before any other check.
        breakScoutStealth(attacker, "§eАтака сняла невидимость"); MatchSession session = MatchManager.get().session(attacker.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(attacker.m_20148_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(attacker.m_20194_(), session) || member == null || member.role() != MatchRole.PARTICIPANT) return true;
        if (ConvoyManager.get().technicalPauseActive(attacker.m_20194_(), session)) return true;
        // Friendly hits only produce a notice.
        if (member.team() == structure.team()) { PlayerNotificationService.actionBar(attacker, "convoy_engineer_friendly_structure", 20, 30, "§7Союзное сооружение защищено"); return true; }
        long time = attacker.m_284548_().m_46467_(); StructureHitKey key = new StructureHitKey(attacker.m_20148_(), structure.id());
        // The cooldown is stored before the damage, so repeated hits within 6 ticks do nothing.
        if (engineerHitCooldown.getOrDefault(key, 0L) > time) return true; engineerHitCooldown.put(key, time + 6L);
        // Manual hits deal the fixed MANUAL_HIT_DAMAGE, with no weapon or level factor.
        damageEngineerStructure(attacker.m_20194_(), structure, EngineerStructureDamageRules.MANUAL_HIT_DAMAGE, attacker, "ручная атака");
        return true;
    }

    /** Урон пулями ограничен бюджетом на игрока и сооружение в пределах одного тика. */
    public synchronized boolean onEngineerStructureBulletHit(ServerPlayer attacker, ServerLevel level, BlockPos position, double rawProjectileDamage) {
        // Returns false for missing input, for a shooter in another level and for non-positive
        // damage; positions outside any structure also return false below.
        if (attacker == null || level == null || position == null || attacker.m_20194_() == null || attacker.m_284548_() != level || rawProjectileDamage <= 0.0) return false;
        PlacedEngineerStructure structure = structureAt(level.m_46472_().m_135782_().toString(), position); if (structure == null) return false;
        MatchSession session = MatchManager.get().session(attacker.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(attacker.m_20148_()).orElse(null);
        // Spectators, dead shooters and teams that are not playable do no structure damage, though
        // the hit is still reported as belonging to a structure.
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(attacker.m_20194_(), session) || member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable() || attacker.m_5833_() || !attacker.m_6084_()) return true;
        if (ConvoyManager.get().technicalPauseActive(attacker.m_20194_(), session)) return true;
        if (member.team() == structure.team()) return true;
        long time = level.m_46467_(); StructureBulletBudgetKey key = new StructureBulletBudgetKey(attacker.m_20148_(), structure.id());
        // Damage already applied counts only if stamped with the current tick.
        StructureBulletBudget current = engineerBulletDamageBudget.get(key); int alreadyApplied = current == null || current.tick() != time ? 0 : current.appliedDamage();
        // EngineerStructureDamageRules turns the raw damage into points that fit within what is
        // left of the per-tick budget.
        int damage = EngineerStructureDamageRules.bulletDamageWithinBudget(rawProjectileDamage, alreadyApplied);
        if (damage <= 0) return true;
        // The budget stores the running total for this tick.
        engineerBulletDamageBudget.put(key, new StructureBulletBudget(time, alreadyApplied + damage));
        damageEngineerStructure(attacker.m_20194_(), structure, damage, attacker, "огонь из оружия");
        return true;
    }

    /** Проверяет, принадлежит ли блок инженерному сооружению. */
    public synchronized boolean isEngineerStructureBlock(ServerLevel level, BlockPos position) {
        // Converts the level's dimension id to the string form structures store and asks whether
        // any structure owns the position.
        return level != null && position != null && structureAt(level.m_46472_().m_135782_().toString(), position) != null;
    }

    /** Отменяет урон от стрел турели всем, кроме участников чужой команды во время игры. */
    public synchronized boolean shouldCancelTurretArrowDamage(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null || !(source.m_7640_() instanceof AbstractArrow arrow) || !arrow.getPersistentData().m_128471_(TURRET_ARROW_TAG)) return false;
        // Turret arrows hitting anything other than a player are cancelled.
        if (!(victim instanceof ServerPlayer player) || player.m_20194_() == null) { arrow.m_146870_(); return true; }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        // The firing team is read from the arrow; a hacked turret writes its hacked team there.
        MatchTeam projectileTeam = MatchTeam.fromCommandName(arrow.getPersistentData().m_128461_(TURRET_ARROW_TEAM_TAG)).orElse(MatchTeam.NONE);
        // Outside live Convoy play, turret arrows deal no damage.
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(player.m_20194_(), session) || ConvoyManager.get().technicalPauseActive(player.m_20194_(), session)) { arrow.m_146870_(); return true; }
        // Only participants of a playable team other than the firing team take damage.
        if (member != null && member.role() == MatchRole.PARTICIPANT && member.team().playable() && member.team() != projectileTeam) return false;
        arrow.m_146870_(); return true;
    }

    /**
     * Applies turret follow-up effects after a real hit: slowness by turret level, and a combat
     * record crediting the owner when the arrow carries an owner tag.
     */
    public synchronized void recordTurretArrowHit(LivingEntity victim, DamageSource source, float amount) {
        if (!(victim instanceof ServerPlayer target) || source == null || amount <= 0F
                || !(source.m_7640_() instanceof AbstractArrow arrow)
                || !arrow.getPersistentData().m_128471_(TURRET_ARROW_TAG)
                || target.m_20194_() == null) return;
        // A missing or zero level counts as level 1.
        int turretLevel = Math.max(1, arrow.getPersistentData().m_128451_(TURRET_ARROW_LEVEL_TAG));
        int slowingTicks = ConvoyAbilityRules.engineerTurretSlownessTicks(turretLevel);
        if (slowingTicks > 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowingTicks, 0, false, true, true));
        }
        if (!arrow.getPersistentData().m_128403_(TURRET_ARROW_OWNER_TAG)) return;
        ServerPlayer owner = target.m_20194_().m_6846_()
                .m_11259_(arrow.getPersistentData().m_128342_(TURRET_ARROW_OWNER_TAG));
        // Owners are not credited for hitting themselves.
        if (owner != null && owner != target) {
            CombatManager.get().recordHit(owner, target, amount, false, "lozariszero:engineer_turret_arrow");
        }
    }

    /**
     * Filters an explosion's affected block list. Outside live play it only removes structure
     * blocks from the list. During play it damages each touched structure once, however many of
     * its blocks were hit, and then removes its blocks from the list.
     */
    public synchronized void onEngineerExplosion(ServerLevel level, List<BlockPos> affectedBlocks) {
        if (level == null || affectedBlocks == null || affectedBlocks.isEmpty() || level.m_7654_() == null) return;
        MatchSession session = MatchManager.get().session(level.m_7654_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(level.m_7654_(), session)
                || ConvoyManager.get().technicalPauseActive(level.m_7654_(), session)) {
            affectedBlocks.removeIf(position -> structureAt(level.m_46472_().m_135782_().toString(), position) != null);
            return;
        }
        Set<PlacedEngineerStructure> affected = new HashSet<>();
        String dimension = level.m_46472_().m_135782_().toString();
        // A copy is iterated so the original list can be edited afterwards.
        for (BlockPos position : List.copyOf(affectedBlocks)) {
            PlacedEngineerStructure structure = structureAt(dimension, position);
            if (structure != null) affected.add(structure);
        }
        for (PlacedEngineerStructure structure : affected) {
            damageEngineerStructure(level.m_7654_(), structure, EngineerStructureDamageRules.EXTERNAL_EXPLOSION_DAMAGE, null, "внешний взрыв");
        }
        // This runs after the damage, so positions of structures destroyed by it are no longer
        // matched and stay in the list after their blocks were removed.
        affectedBlocks.removeIf(position -> structureAt(dimension, position) != null);
    }

    /**
     * Gives engineers scrap while they stand near the train. A player away from the train, dead,
     * spectating or already full has the timer pushed a full interval ahead, so a gain needs an
     * entire interval near the train with room for it.
     */
    private void tickEngineerTrainScrap(MinecraftServer server, MatchSession session, ConvoyState convoy, long time) {
        if (server == null || session == null || session.phase() != MatchPhase.ACTIVE || convoy == null || !convoy.hasObject())
            return;
        Vec3 trainCenter = new Vec3(convoy.objectX() + 0.5D, convoy.objectY() + 0.5D, convoy.objectZ() + 0.5D);
        String trainDimension = convoy.objectDimension();
        for (MatchMember member : session.roster()) {
            UUID playerId = member.playerId();
            // Anyone who is not a connected mechanic participant loses the timer.
            if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !"mechanic".equals(selectedClassId(server, playerId))) {
                engineerNextTrainScrapTick.remove(playerId);
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || !dimension(player).equals(trainDimension) || player.m_20182_().m_82554_(trainCenter) > ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_RADIUS) {
                engineerNextTrainScrapTick.put(playerId, time + ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS);
                continue;
            }
            int parts = engineerParts.computeIfAbsent(playerId, ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
            if (parts >= ConvoyAbilityRules.ENGINEER_PARTS_MAX) {
                engineerNextTrainScrapTick.put(playerId, time + ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS);
                continue;
            }
            // The first time in range starts a full interval before the first gain.
            long next = engineerNextTrainScrapTick.computeIfAbsent(playerId,
                    ignored -> time + ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS);
            if (time < next) continue;
            // Always 1 here, because parts is below 100 at this point. Example: 99 parts gains 1
            // and reaches 100, after which the parts >= 100 check above stops further gains.
            int gained = Math.min(ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_AMOUNT, ConvoyAbilityRules.ENGINEER_PARTS_MAX - parts);
            engineerParts.put(playerId, parts + gained);
            engineerNextTrainScrapTick.put(playerId, time + ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS);
            PlayerNotificationService.actionBar(player, "convoy_engineer_train_scrap", 20, 35,
                    "§6Металлолом состава §8• §a+" + gained + " §8• §f" + (parts + gained) + "/100");
        }
    }

    // Периодический тик построек: визуальный статус и автоматика турелей/станций.
    private void tickEngineerStructures(MinecraftServer server, MatchSession session, long time) {
        if (engineerStructures.isEmpty()) {
            if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
            return;
        }
        ArrayList<PlacedEngineerStructure> invalid = new ArrayList<>();
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                // A structure from another match is treated as invalid.
                if (!structure.matchId().equals(session.id())) { invalid.add(structure); continue; }
                ServerLevel level = level(server, structure.dimension());
                // hasCore checks only the first recorded block; if that block is gone, the
                // structure counts as lost.
                if (level == null || !structure.hasCore(level)) { invalid.add(structure); continue; }
                // Health and hack particles are drawn once per second.
                if (time % 20L == 0L) renderEngineerStatus(level, structure, time);
                if (structure.type() == EngineerStructureType.TURRET) {
                    operateEngineerTurret(server, session, level, structure, time);
                } else if (structure.type() == EngineerStructureType.SUPPLY_STATION && time % 20L == 0L) {
                    operateSupplyStation(server, session, level, structure, time);
                }
            }
        }
        // Inspection text is refreshed every 5 ticks for engineers holding the wrench.
        if (time % 5L == 0L) renderEngineerInspection(server, session, time);
        // Removal waits until after the loop so the owner lists are not changed while being
        // iterated. The remaining blocks stay in the world.
        for (PlacedEngineerStructure structure : invalid) {
            removeEngineerStructure(server, structure, true, "потеряно");
        }
        if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
    }

    /**
     * Sends each connected member the list for the client structure overlay. Non-mechanics, dead
     * players and spectators get an empty list so their overlay clears.
     */
    private void syncEngineerStructureStatus(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            if (member.role() != MatchRole.PARTICIPANT || !"mechanic".equals(selectedClassId(server, member.playerId()))
                    || !player.m_6084_() || player.m_5833_()) {
                FenvanexZeroNetwork.sendEngineerStructureStatus(player, List.of());
                continue;
            }
            String playerDimension = dimension(player);
            ArrayList<EngineerStructureStatusPacket.Entry> entries = new ArrayList<>();
            for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
                for (PlacedEngineerStructure structure : owned) {
                    // Only structures whose owning team is the viewer's, in the same match and
                    // dimension, are listed, even while hacked.
                    if (!structure.matchId().equals(session.id()) || structure.team() != member.team()
                            || !structure.dimension().equals(playerDimension)) continue;
                    Vec3 label = engineerStatusPosition(structure);
                    // Статусы передаются только для построек в радиусе 64 блоков.
                    if (player.m_20182_().m_82557_(label) > 64D * 64D) continue;
                    // Each entry carries the hacked flag for the current tick so the client can
                    // mark it.
                    entries.add(new EngineerStructureStatusPacket.Entry(structure.id(), structure.type().id(),
                            structure.level(), structure.health(), structure.maximumHealth(),
                            label.f_82479_, label.f_82480_, label.f_82481_, structure.hacked(time)));
                }
            }
            // Entries are sorted nearest first by squared distance.
            entries.sort(Comparator.comparingDouble(entry -> player.m_20182_()
                    .m_82557_(new Vec3(entry.x(), entry.y(), entry.z()))));
            FenvanexZeroNetwork.sendEngineerStructureStatus(player, entries);
        }
    }

    /**
     * Label point above the top center of the structure's block bounds. Blocks spanning x 10 to 12
     * give x (10+12+1)/2 = 11.5, the middle of those three blocks, and y sits 1.35 above the
     * highest block's lower face.
     */
    private Vec3 engineerStatusPosition(PlacedEngineerStructure structure) {
        // An empty structure falls back to 1.4 above the origin's center; null gives the zero
        // vector.
        if (structure == null || structure.blocks().isEmpty()) return structure == null ? Vec3.f_82478_ : Vec3.m_82512_(structure.origin()).m_82520_(0D, 1.4D, 0D);
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StructureBlock block : structure.blocks()) {
            BlockPos position = block.position();
            minX = Math.min(minX, position.m_123341_()); minZ = Math.min(minZ, position.m_123343_());
            maxX = Math.max(maxX, position.m_123341_()); maxY = Math.max(maxY, position.m_123342_()); maxZ = Math.max(maxZ, position.m_123343_());
        }
        return new Vec3((minX + maxX + 1) * 0.5D, maxY + 1.35D, (minZ + maxZ + 1) * 0.5D);
    }

    /**
     * Shows structure status on the action bar to an engineer who holds the wrench in either hand
     * and looks at a structure within 7 blocks. The color marks whether the structure currently
     * serves the engineer's team.
     */
    private void renderEngineerInspection(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()
                    || !"mechanic".equals(selectedClassId(server, member.playerId()))) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null || !player.m_6084_() || player.m_5833_()) continue;
            boolean wrench = player.m_21205_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get())
                    || player.m_21206_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get());
            if (!wrench) continue;
            Vec3 eye = player.m_146892_();
            Vec3 end = eye.m_82549_(player.m_20252_(1F).m_82490_(7D));
            BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
            PlacedEngineerStructure structure = structureAt(dimension(player), hit.m_82425_());
            if (structure == null) continue;
            String prefix = effectiveEngineerTeam(structure, time) == member.team() ? "§6" : "§c";
            // Reading status also creates a missing parts entry at the maximum.
            int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
            PlayerNotificationService.actionBar(player, "convoy_engineer_inspection", 40, 12,
                    prefix + structureStatus(structure) + " §8• §eдетали " + parts + "/100");
        }
    }

    // Турель наводится на ближайшего видимого противника в зоне действия и стреляет стрелами.
    private void operateEngineerTurret(MinecraftServer server, MatchSession session, ServerLevel level,
                                       PlacedEngineerStructure structure, long time) {
        // Until activatedAt, an assembling turret only emits particles every 5 ticks.
        if (time < structure.activatedAt()) {
            if (time % 5L == 0L) {
                Vec3 center = Vec3.m_82512_(structure.origin()).m_82520_(0D, 1.55D, 0D);
                level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                        3, 0.22D, 0.35D, 0.22D, 0.02D);
            }
            return;
        }
        // A hacked turret fights for the other team.
        MatchTeam effectiveTeam = structure.hacked(time) ? opposite(structure.team()) : structure.team();
        ServerPlayer target = engineerTurretTarget(server, session, level, structure, effectiveTeam);
        // With no target the turret turns back to its structure's facing.
        float desiredYaw = target == null ? yawForDirection(structure.facing())
                : yawToward(turretMuzzle(level, structure), target.m_20191_().m_82399_());
        // Yaw moves toward the desired angle by whatever step ConvoyAbilityRules allows, so the
        // head sweeps over several ticks.
        structure.setTurretYaw(ConvoyAbilityRules.approachTurretYaw(structure.turretYaw(), desiredYaw));
        updateTurretHead(level, structure);
        // Firing waits for alignment and for the next action tick.
        if (target == null || !ConvoyAbilityRules.turretAligned(structure.turretYaw(), desiredYaw)
                || time < structure.nextActionTick()) return;
        // An empty turret clicks once and tries again 20 ticks later.
        if (structure.turretAmmo() <= 0) {
            // Нет боеприпасов: холостой щелчок и повтор через секунду.
            structure.setNextActionTick(time + 20L);
            level.m_5594_(null, structure.origin(), SoundEvents.f_11797_, SoundSource.PLAYERS, 0.4F, 0.85F);
            Vec3 muzzle = turretMuzzle(level, structure);
            level.m_8767_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    2, 0.08D, 0.08D, 0.08D, 0.005D);
            return;
        }
        fireEngineerTurretArrow(server, level, structure, target, effectiveTeam, time);
        // The next shot waits for the interval of the turret's level.
        structure.setNextActionTick(time + ConvoyAbilityRules.engineerTurretFireInterval(structure.level()));
    }

    /**
     * Keeps the previous target while it stays valid; otherwise picks the valid enemy nearest the
     * muzzle and stores that id.
     */
    private ServerPlayer engineerTurretTarget(MinecraftServer server, MatchSession session, ServerLevel level,
                                              PlacedEngineerStructure structure, MatchTeam effectiveTeam) {
        Vec3 muzzle = turretMuzzle(level, structure);
        UUID lockedId = structure.turretTargetId();
        if (lockedId != null) {
            ServerPlayer locked = server.m_6846_().m_11259_(lockedId);
            if (validTurretTarget(session, level, locked, muzzle, effectiveTeam, structure)) return locked;
            // A lost target is cleared before the new search.
            structure.setTurretTargetId(null);
        }
        ServerPlayer target = session.roster().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT && member.connected()
                        && member.team().playable() && member.team() != effectiveTeam)
                .map(member -> server.m_6846_().m_11259_(member.playerId()))
                .filter(player -> validTurretTarget(session, level, player, muzzle, effectiveTeam, structure))
                .min(Comparator.comparingDouble(player ->
                        player.m_20191_().m_82399_().m_82557_(muzzle)))
                .orElse(null);
        structure.setTurretTargetId(target == null ? null : target.m_20148_());
        return target;
    }

    /**
     * A valid target is alive, not a spectator, in the same level, not spawn-protected, within the
     * level's range of the muzzle, not disguised as the firing team and visible from the muzzle.
     * It must also be a participant of a playable team other than the firing team.
     */
    private boolean validTurretTarget(MatchSession session, ServerLevel level, ServerPlayer player,
                                      Vec3 muzzle, MatchTeam effectiveTeam, PlacedEngineerStructure structure) {
        if (player == null || player.m_284548_() != level || !player.m_6084_() || player.m_5833_()
                || SpawnManager.get().damageBlocked(player)
                || player.m_20191_().m_82399_().m_82554_(muzzle)
                > ConvoyAbilityRules.engineerTurretRange(structure.level())
                || disguisedAsTeam(player, effectiveTeam)
                || !visibleFromPoint(level, player, muzzle, player.m_20191_().m_82399_())) return false;
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        return member != null && member.role() == MatchRole.PARTICIPANT && member.team().playable()
                && member.team() != effectiveTeam;
    }

    /**
     * Spawns a turret arrow at the muzzle, aimed slightly ahead of the target, and tags it for the
     * damage hooks. Then it spends one arrow, moves to the next barrel and refreshes the
     * dispensers.
     */
    private void fireEngineerTurretArrow(MinecraftServer server, ServerLevel level,
                                         PlacedEngineerStructure structure, ServerPlayer target,
                                         MatchTeam effectiveTeam, long time) {
        Vec3 muzzle = turretMuzzle(level, structure);
        // The aim leads the target by a quarter of its current motion.
        Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(0.25D));
        Vec3 direction = aim.m_82546_(muzzle).m_82541_();
        Arrow arrow = new Arrow(level, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        boolean hacked = structure.hacked(time);
        // A hacked turret fires without an owner, so its owner is not credited.
        ServerPlayer owner = hacked ? null : server.m_6846_().m_11259_(structure.ownerId());
        if (owner != null) arrow.m_5602_(owner);
        arrow.m_36781_(ConvoyAbilityRules.engineerTurretDamage(structure.level()));
        arrow.m_36762_(false);
        // Turret arrows cannot be picked up.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.getPersistentData().m_128379_(TURRET_ARROW_TAG, true);
        arrow.getPersistentData().m_128359_(TURRET_ARROW_TEAM_TAG, effectiveTeam.commandName());
        arrow.getPersistentData().m_128362_(TURRET_ARROW_STRUCTURE_TAG, structure.id());
        arrow.getPersistentData().m_128405_(TURRET_ARROW_LEVEL_TAG, structure.level());
        if (owner != null) arrow.getPersistentData().m_128362_(TURRET_ARROW_OWNER_TAG, owner.m_20148_());
        arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, ConvoyAbilityRules.ENGINEER_TURRET_ARROW_SPEED, ConvoyAbilityRules.ENGINEER_TURRET_ARROW_INACCURACY);
        level.m_7967_(arrow);
        structure.consumeTurretAmmo();
        structure.advanceTurretBarrel();
        syncTurretDispenser(level, structure);
        level.m_5594_(null, structure.origin(), SoundEvents.f_11798_, SoundSource.PLAYERS, 0.62F, hacked ? 0.78F : 1.2F);
        level.m_8767_(hacked ? ParticleTypes.f_123745_ : ParticleTypes.f_123797_, muzzle.f_82479_, muzzle.f_82480_,
                muzzle.f_82481_, 4, 0.08D, 0.08D, 0.08D, 0.02D);
    }

    /**
     * Shot origin: 0.62 blocks out from the active dispenser's center in the yaw direction, or,
     * without a dispenser, 2.45 above the origin's center and 0.55 out.
     */
    private Vec3 turretMuzzle(ServerLevel level, PlacedEngineerStructure structure) {
        BlockPos dispenser = structure.activeDispenserPosition();
        // The yaw is rounded to the nearest horizontal direction.
        Direction facing = Direction.m_122364_(structure.turretYaw());
        if (dispenser == null) {
            return Vec3.m_82512_(structure.origin()).m_82520_(0D, 2.45D, 0D)
                    .m_82549_(Vec3.m_82528_(facing.m_122436_()).m_82490_(0.55D));
        }
        return Vec3.m_82512_(dispenser).m_82549_(Vec3.m_82528_(facing.m_122436_()).m_82490_(0.62D));
    }

    /**
     * Turns every dispenser of the turret toward the horizontal direction of its current yaw, then
     * refreshes their contents if any block changed.
     */
    private void updateTurretHead(ServerLevel level, PlacedEngineerStructure structure) {
        Direction facing = Direction.m_122364_(structure.turretYaw());
        boolean changed = false;
        for (BlockPos dispenser : structure.dispenserPositions()) {
            BlockState state = level.m_8055_(dispenser);
            if (state.m_60713_(Blocks.f_50061_) && state.m_61138_(DispenserBlock.f_52659_)
                    && state.m_61143_(DispenserBlock.f_52659_) != facing) {
                // Flag 2 sends the new state to clients without updating neighbors.
                level.m_7731_(dispenser, state.m_61124_(DispenserBlock.f_52659_, facing), 2);
                changed = true;
            }
        }
        if (changed) syncTurretDispenser(level, structure);
    }

    private void syncTurretDispenser(ServerLevel level, PlacedEngineerStructure structure) {
        if (level == null || structure.type() != EngineerStructureType.TURRET) return;
        List<BlockPos> dispensers = structure.dispenserPositions();
        if (dispensers.isEmpty()) return;
        // Spread the turret's ammunition evenly over its dispensers, in stacks of at most 64.
        int total = structure.turretAmmo();
        // For example, 25 arrows over 3 dispensers gives 8 each with a remainder of 1, so the
        // first dispenser holds 9 and the others 8.
        int basePerDispenser = total / dispensers.size();
        int remainder = total % dispensers.size();
        for (int dispenserIndex = 0; dispenserIndex < dispensers.size(); dispenserIndex++) {
            BlockEntity blockEntity = level.m_7702_(dispensers.get(dispenserIndex));
            if (!(blockEntity instanceof DispenserBlockEntity inventory)) continue;
            // Contents are rebuilt from scratch on every call.
            inventory.m_6211_();
            int remaining = basePerDispenser + (dispenserIndex < remainder ? 1 : 0);
            int slot = 0;
            // Filling stops at the container size, so arrows beyond the available slots are not
            // shown.
            while (slot < inventory.m_6643_() && remaining > 0) {
                int count = Math.min(64, remaining);
                inventory.m_6836_(slot, new ItemStack(Items.f_42412_, count));
                remaining -= count;
                slot++;
            }
            inventory.m_6596_();
        }
    }

    /**
     * Minecraft yaw in degrees from one point to another. A target straight toward +Z gives 0,
     * toward -X gives 90 and toward +X gives -90, matching yawForDirection.
     */
    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        return (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    }

    /**
     * Yaw for a horizontal facing in the same convention. Any value
     * EngineerStructureLayout.horizontal returns outside the four cases gives 0.
     */
    private static float yawForDirection(Direction direction) {
        return switch (EngineerStructureLayout.horizontal(direction)) {
            case SOUTH -> 0F;
            case WEST -> 90F;
            case NORTH -> 180F;
            case EAST -> -90F;
            default -> 0F;
        };
    }

    /**
     * Supply station step, run every 20 ticks. It gives each nearby teammate one full ammo kit
     * plus armor repair once per level, hands stored scrap to the nearest engineer who is not
     * full, and moves arrows to the neediest turret nearby.
     */
    private void operateSupplyStation(
            MinecraftServer server,
            MatchSession session,
            ServerLevel level,
            PlacedEngineerStructure structure,
            long time
    ) {
        // The station serves its effective team, so a hacked station supplies the hackers.
        MatchTeam effectiveTeam = effectiveEngineerTeam(structure, time);
        Vec3 center = Vec3.m_82512_(structure.origin());
        if (structure.supplyAmmoKits() > 0) {
            for (MatchMember member : session.roster()) {
                if (member.role() != MatchRole.PARTICIPANT
                        || !member.connected()
                        || member.team() != effectiveTeam
                        || structure.supplied(member.playerId())) continue;
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                if (player == null
                        || player.m_284548_() != level
                        || !player.m_6084_()
                        || player.m_5833_()
                        || player.m_20182_().m_82554_(center) > ConvoyAbilityRules.ENGINEER_SUPPLY_RADIUS) {
                    continue;
                }
                int ammo = giveStartingClassAmmoKit(server, player);
                // -1 means the kit did not fit. The player is told to free space and is not marked
                // as supplied, so the next cycle tries again.
                if (ammo < 0) {
                    PlayerNotificationService.actionBar(
                            player,
                            "convoy_engineer_supply_full",
                            20,
                            35,
                            "§cСтанция снабжения §8• §fосвободите место в основном инвентаре"
                    );
                    continue;
                }
                // Zero means the class has no reserve ammo, so nothing is consumed.
                if (ammo <= 0) {
                    continue;
                }
                // Armor is repaired only when a kit was actually given.
                int repaired = repairArmor(player, ConvoyAbilityRules.ENGINEER_SUPPLY_ARMOR_REPAIR);
                structure.consumeSupplyAmmoKit();
                structure.markSupplied(player.m_20148_());
                PlayerNotificationService.actionBar(
                        player,
                        "convoy_engineer_supply",
                        40,
                        45,
                        "§bСтанция снабжения §8• §fполный стартовый боезапас +" + ammo
                                + " §8• §fброня +" + repaired
                                + " §8• §7комплектов осталось " + structure.supplyAmmoKits()
                );
                level.m_8624_(
                        player,
                        ParticleTypes.f_123748_,
                        true,
                        player.m_20185_(),
                        player.m_20186_() + 0.9D,
                        player.m_20189_(),
                        7,
                        0.28D,
                        0.35D,
                        0.28D,
                        0.02D
                );
                // The loop stops as soon as the last kit is used.
                if (structure.supplyAmmoKits() <= 0) break;
            }
        }
        // The scrap timer advances only while the station holds scrap.
        if (time >= structure.nextSupplyScrapTick() && structure.supplyScrap() > 0) {
            // Picks the nearest mechanic teammate in range whose parts are below the maximum.
            ServerPlayer engineer = session.roster().stream()
                    .filter(member -> member.role() == MatchRole.PARTICIPANT
                            && member.connected()
                            && member.team() == effectiveTeam
                            && "mechanic".equals(selectedClassId(server, member.playerId())))
                    .map(member -> server.m_6846_().m_11259_(member.playerId()))
                    .filter(onlinePlayer -> onlinePlayer != null
                            && onlinePlayer.m_284548_() == level
                            && onlinePlayer.m_6084_()
                            && !onlinePlayer.m_5833_()
                            && onlinePlayer.m_20182_().m_82554_(center) <= ConvoyAbilityRules.ENGINEER_SUPPLY_RADIUS
                            && engineerParts.getOrDefault(onlinePlayer.m_20148_(), ConvoyAbilityRules.ENGINEER_PARTS_MAX) < ConvoyAbilityRules.ENGINEER_PARTS_MAX)
                    .min(Comparator.comparingDouble(onlinePlayer ->
                            onlinePlayer.m_20182_().m_82557_(center)))
                    .orElse(null);
            if (engineer != null) {
                int current = engineerParts.getOrDefault(engineer.m_20148_(), ConvoyAbilityRules.ENGINEER_PARTS_MAX);
                // Asks for at most the station's amount and never more than would reach the
                // maximum: an engineer at 95 parts asks for 5 when the amount is larger.
                int requested = Math.min(
                        ConvoyAbilityRules.ENGINEER_SUPPLY_SCRAP_AMOUNT,
                        ConvoyAbilityRules.ENGINEER_PARTS_MAX - current
                );
                int gained = structure.takeSupplyScrap(requested);
                if (gained > 0) {
                    engineerParts.put(engineer.m_20148_(), current + gained);
                    PlayerNotificationService.actionBar(
                            engineer,
                            "convoy_engineer_station_scrap",
                            20,
                            35,
                            "§6Металлолом ящика §8• §a+" + gained
                                    + " §8• §f" + (current + gained) + "/100"
                                    + " §8• §7в ящике " + structure.supplyScrap()
                    );
                }
            }
            // The timer resets whether or not an engineer was found.
            structure.setNextSupplyScrapTick(
                    time + ConvoyAbilityRules.ENGINEER_SUPPLY_SCRAP_INTERVAL_TICKS
            );
        }
        if (time >= structure.nextTurretSupplyTick()) {
            // Arrows go to the turret with the fewest arrows among this team's non-full turrets in
            // the same match, dimension and radius.
            if (structure.supplyArrowStock() > 0) {
                PlacedEngineerStructure turret = engineerStructures.values().stream()
                        .flatMap(Collection::stream)
                        .filter(candidate -> candidate.type() == EngineerStructureType.TURRET)
                        .filter(candidate -> candidate.matchId().equals(structure.matchId()))
                        .filter(candidate -> candidate.dimension().equals(structure.dimension()))
                        .filter(candidate ->
                                effectiveEngineerTeam(candidate, time) == effectiveTeam)
                        .filter(candidate ->
                                candidate.turretAmmo() < candidate.turretAmmoCapacity())
                        .filter(candidate -> Vec3.m_82512_(candidate.origin())
                                .m_82554_(center) <= ConvoyAbilityRules.ENGINEER_SUPPLY_RADIUS)
                        .min(Comparator.comparingInt(PlacedEngineerStructure::turretAmmo))
                        .orElse(null);
                if (turret != null) {
                    // Asks for the smaller of the supply amount and the turret's free capacity.
                    int requested = Math.min(
                            ConvoyAbilityRules.ENGINEER_TURRET_SUPPLY_AMOUNT,
                            turret.turretAmmoCapacity() - turret.turretAmmo()
                    );
                    int available = structure.takeSupplyArrows(requested);
                    int before = turret.turretAmmo();
                    // Arrows taken from stock are added through the turret's reload rule.
                    int after = turret.addTurretAmmo(available);
                    if (after > before) {
                        syncTurretDispenser(level, turret);
                        Vec3 turretCenter = turretMuzzle(level, turret);
                        level.m_8767_(
                                ParticleTypes.f_123748_,
                                turretCenter.f_82479_,
                                turretCenter.f_82480_,
                                turretCenter.f_82481_,
                                3,
                                0.18D,
                                0.18D,
                                0.18D,
                                0.02D
                        );
                    }
                }
            }
            // The turret supply timer resets even when the station had no arrows.
            structure.setNextTurretSupplyTick(
                    time + ConvoyAbilityRules.ENGINEER_TURRET_SUPPLY_INTERVAL_TICKS
            );
        }
    }

    /**
     * A hacked structure serves the opposite team.
     */
    private MatchTeam effectiveEngineerTeam(PlacedEngineerStructure structure, long time) {
        return structure.hacked(time) ? opposite(structure.team()) : structure.team();
    }

    /**
     * Lowers the damage of each worn armor piece by up to amount and returns the total restored.
     * With amount 20, pieces at damage 12 and 30 become 0 and 10, returning 32.
     */
    private int repairArmor(ServerPlayer player, int amount) {
        int repaired = 0;
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41763_() || stack.m_41773_() <= 0) {
                continue;
            }
            int actual = Math.min(amount, stack.m_41773_());
            stack.m_41721_(stack.m_41773_() - actual);
            repaired += actual;
        }
        return repaired;
    }

    /**
     * Gives the reserve ammo of the class's primary and secondary weapons. Returns 0 when there is
     * nothing to give, -1 when the kit does not fit, and otherwise the number of items added.
     */
    private int giveStartingClassAmmoKit(MinecraftServer server, ServerPlayer player) {
        if (player == null || server == null) return 0;
        ConvoyClassDefinition definition = ConvoyClassManager.get()
                .selected(server, player.m_20148_())
                .orElse(null);
        if (definition == null) return 0;
        // The kit holds the reserve ammunition of the class's primary and secondary weapons.
        ArrayList<ItemStack> ammunition = new ArrayList<>();
        if (definition.primaryWeapon().present() && definition.primaryWeapon().reserveAmmo() > 0) {
            ammunition.addAll(TaczLoadoutFactory.createReserveAmmo(
                    definition.primaryWeapon().gunId(),
                    definition.primaryWeapon().reserveAmmo()
            ));
        }
        if (definition.secondaryWeapon().present() && definition.secondaryWeapon().reserveAmmo() > 0) {
            ammunition.addAll(TaczLoadoutFactory.createReserveAmmo(
                    definition.secondaryWeapon().gunId(),
                    definition.secondaryWeapon().reserveAmmo()
            ));
        }
        // Empty stacks from the loadout factory are dropped before the fit check.
        ammunition.removeIf(ItemStack::m_41619_);
        if (ammunition.isEmpty()) return 0;
        List<InventoryPlacement.Request> requests = ammunition.stream()
                .map(stack -> new InventoryPlacement.Request(stack, -1, true, true))
                .toList();
        // All stacks are checked together before any is added, so a kit is never handed out in
        // part by a failed check.
        if (!InventoryPlacement.canPlace(player.m_150109_(), requests)) {
            return -1;
        }
        int given = 0;
        for (ItemStack ammo : ammunition) {
            // The count is read before the stack is passed to addToStorage.
            int count = ammo.m_41613_();
            if (!InventoryPlacement.addToStorage(player.m_150109_(), ammo)) return -1;
            given += count;
        }
        player.m_150109_().m_6596_();
        return given;
    }

    /**
     * Every 20 ticks, draws particles for a hack, an empty turret and the damage stage from
     * EngineerDamageVisualRules.
     */
    private void renderEngineerStatus(ServerLevel level, PlacedEngineerStructure structure, long time) {
        Vec3 center = engineerStatusPosition(structure).m_82520_(0.0D, -0.55D, 0.0D);
        if (structure.hacked(time)) {
            level.m_8767_(
                    ParticleTypes.f_123745_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.32D, 0.28D, 0.32D, 0.01D
            );
        }
        if (structure.type() == EngineerStructureType.TURRET && structure.turretAmmo() <= 0) {
            level.m_8767_(
                    ParticleTypes.f_123762_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.18D, 0.18D, 0.18D, 0.006D
            );
        }
        EngineerDamageVisualRules.Stage stage = EngineerDamageVisualRules.stage(
                structure.health(),
                structure.maximumHealth()
        );
        switch (stage) {
            case DAMAGED -> level.m_8767_(
                    ParticleTypes.f_123762_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.28D, 0.22D, 0.28D, 0.008D
            );
            case CRITICAL -> {
                level.m_8767_(
                        ParticleTypes.f_123777_,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        2, 0.26D, 0.25D, 0.26D, 0.01D
                );
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_ - 0.25D, center.f_82481_,
                        3, 0.38D, 0.30D, 0.38D, 0.025D
                );
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_,
                        1, 0.03D, 0.03D, 0.03D, 0D
                );
            }
            case FAILING -> {
                level.m_8767_(
                        ParticleTypes.f_123778_,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        3, 0.30D, 0.35D, 0.30D, 0.012D
                );
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_ - 0.25D, center.f_82481_,
                        6, 0.45D, 0.38D, 0.45D, 0.035D
                );
                level.m_8767_(
                        ParticleTypes.f_123744_,
                        center.f_82479_, center.f_82480_ - 0.35D, center.f_82481_,
                        2, 0.35D, 0.18D, 0.35D, 0.015D
                );
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        center.f_82479_, center.f_82480_ + 0.55D, center.f_82481_,
                        2, 0.08D, 0.08D, 0.08D, 0D
                );
            }
            default -> {
            }
        }
    }

    /**
     * Draws eight particles, from one eighth of the way along up to the end point itself.
     */
    private void beam(ServerLevel level, Vec3 start, Vec3 end, SimpleParticleType particle) {
        Vec3 delta = end.m_82546_(start);
        for (int index = 1; index <= 8; index++) {
            Vec3 point = start.m_82549_(delta.m_82490_(index / 8.0D));
            level.m_8767_(
                    particle,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.015D, 0.015D, 0.015D, 0D
            );
        }
    }

    /**
     * True when the player's disguise shows the given team.
     */
    private boolean disguisedAsTeam(ServerPlayer player, MatchTeam team) {
        DisguiseSnapshot disguise = disguises.get(player.m_20148_());
        return disguise != null && disguise.displayedTeam() == team;
    }

    /**
     * Damages enemy structures near a charge. Distance is measured to the nearest block center of
     * each structure. Breach charges reach 8 blocks inside a cone around their facing; blast
     * charges reach 6.5 blocks in every direction.
     */
    private void damageEngineerStructuresFromCharge(
            MinecraftServer server,
            ServerPlayer attacker,
            MatchTeam attackerTeam,
            String dimension,
            Vec3 center,
            DemolitionChargeType type,
            Vec3 facing
    ) {
        Map<PlacedEngineerStructure, Integer> damageByStructure = new HashMap<>();
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                // Structures of the attacker's team by owner are spared, whether or not they are
                // hacked.
                if (structure.team() == attackerTeam || !structure.dimension().equals(dimension)) continue;
                Vec3 closest = structure.blocks()
                        .stream()
                        .map(block -> Vec3.m_82512_(block.position()))
                        .min(Comparator.comparingDouble(point -> point.m_82557_(center)))
                        .orElse(Vec3.m_82512_(structure.origin()));
                Vec3 delta = closest.m_82546_(center);
                double distance = delta.m_82553_();
                int damage;
                if (type == DemolitionChargeType.BREACH) {
                    // A block at the charge center counts as straight ahead.
                    double dot = distance <= 0.01D
                            ? 1.0D
                            : facing.m_82526_(delta.m_82490_(1.0D / distance));
                    double reach = 8.0D;
                    // Breach damage needs both the reach and a dot product of at least
                    // DEMOLITION_BREACH_MIN_DOT with the facing.
                    if (distance > reach
                            || dot < ConvoyAbilityRules.DEMOLITION_BREACH_MIN_DOT) {
                        continue;
                    }
                    damage = EngineerStructureDamageRules.breachChargeDamage(distance, reach);
                } else {
                    double standardReach = 6.5D;
                    if (distance > standardReach) continue;
                    damage = EngineerStructureDamageRules.standardChargeDamage(
                            distance,
                            standardReach
                    );
                }
                // merge keeps the higher value if a structure appears twice.
                damageByStructure.merge(
                        structure,
                        damage,
                        (left, right) -> Math.max(left, right)
                );
            }
        }
        for (Map.Entry<PlacedEngineerStructure, Integer> entry : damageByStructure.entrySet()) {
            damageEngineerStructure(
                    server,
                    entry.getKey(),
                    entry.getValue(),
                    attacker,
                    type == DemolitionChargeType.BREACH
                            ? "направленный заряд"
                            : "взрывной заряд"
            );
        }
    }

    /**
     * Applies damage and records stats for the attacker, then draws effects. Once health reaches
     * zero it removes the structure with its blocks and notifies attacker and owner; otherwise it
     * sends both the remaining health.
     */
    private void damageEngineerStructure(
            MinecraftServer server,
            PlacedEngineerStructure structure,
            int amount,
            ServerPlayer attacker,
            String cause
    ) {
        if (server == null || structure == null || amount <= 0) return;
        int previousHealth = structure.health();
        int remaining = structure.damage(amount);
        // Applied damage is the health actually lost: 5 health hit for 12 records 5.
        int appliedDamage = Math.max(0, previousHealth - remaining);
        if (attacker != null && appliedDamage > 0) {
            ConvoyClassManager.get().recordStructureDamage(attacker, appliedDamage);
        }
        ServerLevel level = level(server, structure.dimension());
        if (level != null) {
            level.m_8767_(
                    new BlockParticleOption(
                            ParticleTypes.f_123794_,
                            level.m_8055_(structure.origin())
                    ),
                    structure.origin().m_123341_() + 0.5D,
                    structure.origin().m_123342_() + 0.70D,
                    structure.origin().m_123343_() + 0.5D,
                    12,
                    0.55D, 0.45D, 0.55D, 0.08D
            );
            level.m_5594_(
                    null,
                    structure.origin(),
                    SoundEvents.f_12058_,
                    SoundSource.PLAYERS,
                    0.58F,
                    1.15F
            );
            Vec3 warning = engineerStatusPosition(structure).m_82520_(0.0D, -0.55D, 0.0D);
            level.m_8767_(
                    ParticleTypes.f_123762_,
                    warning.f_82479_, warning.f_82480_, warning.f_82481_,
                    7, 0.42D, 0.32D, 0.42D, 0.02D
            );
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    warning.f_82479_, warning.f_82480_ - 0.2D, warning.f_82481_,
                    8, 0.48D, 0.38D, 0.48D, 0.04D
            );
            // An extra marker appears when the remaining health falls in the failing stage.
            if (EngineerDamageVisualRules.stage(remaining, structure.maximumHealth())
                    == EngineerDamageVisualRules.Stage.FAILING) {
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        warning.f_82479_, warning.f_82480_ + 0.55D, warning.f_82481_,
                        2, 0.08D, 0.08D, 0.08D, 0D
                );
            }
        }
        ServerPlayer owner = server.m_6846_().m_11259_(structure.ownerId());
        // At zero health the structure is forgotten and its blocks are removed.
        if (remaining <= 0) {
            removeEngineerStructure(server, structure, false, cause);
            if (attacker != null) {
                PlayerNotificationService.actionBar(
                        attacker,
                        "convoy_engineer_destroyed_enemy",
                        40,
                        50,
                        "§cРазрушено: §f" + structureLabel(structure.type())
                );
            }
            if (owner != null) {
                PlayerNotificationService.actionBar(
                        owner,
                        "convoy_engineer_destroyed",
                        40,
                        60,
                        "§cВаше сооружение уничтожено: §f" + structureLabel(structure.type())
                );
            }
            return;
        }
        if (attacker != null) {
            PlayerNotificationService.actionBar(
                    attacker,
                    "convoy_engineer_structure_damage",
                    20,
                    25,
                    "§6Сооружение §8• §f" + remaining + "/" + structure.maximumHealth()
            );
        }
        if (owner != null) {
            PlayerNotificationService.actionBar(
                    owner,
                    "convoy_engineer_structure_under_attack",
                    20,
                    30,
                    "§cСооружение атаковано §8• §f" + remaining + "/" + structure.maximumHealth()
            );
        }
    }

    /**
     * Linear scan over every structure's block list. Returns the first structure in the dimension
     * that contains the position, or null for null input.
     */
    private PlacedEngineerStructure structureAt(String dimension, BlockPos position) {
        if (dimension == null || position == null) return null;
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                if (structure.dimension().equals(dimension) && structure.contains(position)) {
                    return structure;
                }
            }
        }
        return null;
    }

	/**
	 * Nearest hackable structure of another team within maximumDistance of the player's feet,
	 * measured to its origin's center. On equal distances the later one wins.
	 */
	private PlacedEngineerStructure nearestHackableEnemyStructure(
			ServerPlayer player,
			MatchTeam hackingTeam,
			double maximumDistance
	) {
		PlacedEngineerStructure nearest = null;
		double nearestDistance = maximumDistance;

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				// Only hackable types and the owning team are checked, so a structure that is
				// already hacked can be hacked again and its timer restarted.
				if (!structure.type().hackable()
						|| structure.team() == hackingTeam
						|| !structure.dimension().equals(dimension(player))) {
					continue;
				}

				double distance = player.m_20182_().m_82554_(Vec3.m_82512_(structure.origin()));

				if (distance <= nearestDistance) {
					nearestDistance = distance;
					nearest = structure;
				}
			}
		}

		return nearest;
	}

	/**
	 * Ends hacks on the cleaner's own structures. A focused scan uses the cone rule from origin
	 * along look; a broad scan uses distance alone. Each cleansed structure shows particles to the
	 * cleaner only.
	 */
	private int cleanseHackedStructures(
			ServerPlayer cleaner,
			MatchTeam cleanerTeam,
			Vec3 origin,
			Vec3 look,
			boolean focused,
			long currentTick
	) {
		int count = 0;

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				if (structure.team() != cleanerTeam
						|| !structure.hacked(currentTick)
						|| !structure.dimension().equals(dimension(cleaner))) {
					continue;
				}

				Vec3 center = Vec3.m_82512_(structure.origin());
				Vec3 fromCleaner = center.m_82546_(origin);
				double distance = fromCleaner.m_82553_();
				boolean detected;

				if (focused) {
					// In focused mode, a structure at the origin itself is not detected.
					detected = distance > 0.01D && ConvoyAbilityRules.focusedCleanerContains(
							distance,
							look.m_82526_(fromCleaner.m_82490_(1.0D / distance))
					);
				} else {
					detected = ConvoyAbilityRules.cleanerDetects(distance);
				}

				if (!detected) {
					continue;
				}

				// Zero ends the hack at once and also drops a turret's target lock.
				structure.setHackedUntil(0L);
				count++;
				cleaner.m_284548_().m_8624_(
						cleaner,
						ParticleTypes.f_175828_,
						true,
						structure.origin().m_123341_() + 0.5D,
						structure.origin().m_123342_() + 1.0D,
						structure.origin().m_123343_() + 0.5D,
						12,
						0.35D,
						0.35D,
						0.35D,
						0.03D
				);
			}
		}

		return count;
	}

	/**
	 * On a checkpoint change, removes every structure and refunds
	 * ENGINEER_CHECKPOINT_REFUND_PERCENT of its investment to the owner. Then each mechanic on the
	 * roster gets the refund plus ENGINEER_CHECKPOINT_PARTS, capped at the maximum.
	 */
	private void advanceEngineerCheckpoint(MinecraftServer server, MatchSession session) {
		if (server == null || session == null) {
			return;
		}

		Map<UUID, Integer> returnedParts = new HashMap<>();

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			// A copy is iterated while the blocks are removed.
			for (PlacedEngineerStructure structure : List.copyOf(owned)) {
				int returned = structure.investedParts() * ConvoyAbilityRules.ENGINEER_CHECKPOINT_REFUND_PERCENT / 100;
				returnedParts.merge(structure.ownerId(), returned, Integer::sum);
				removeEngineerBlocks(server, structure);
			}
		}

		engineerStructures.clear();

		for (MatchMember member : session.roster()) {
			String classId = selectedClassId(server, member.playerId());

			// Refunds owed to players who are no longer mechanics are dropped.
			if (!"mechanic".equals(classId)) {
				continue;
			}

			int returned = returnedParts.getOrDefault(member.playerId(), 0);
			// A mechanic without an entry starts from the maximum and stays capped there.
			// Otherwise 40 parts plus a 20 refund plus 30 checkpoint parts gives 90.
			int next = engineerParts.getOrDefault(member.playerId(), ConvoyAbilityRules.ENGINEER_PARTS_MAX) + returned + ConvoyAbilityRules.ENGINEER_CHECKPOINT_PARTS;
			engineerParts.put(member.playerId(), Math.min(ConvoyAbilityRules.ENGINEER_PARTS_MAX, next));

			ServerPlayer player = server.m_6846_().m_11259_(member.playerId());

			if (player != null) {
				PlayerNotificationService.actionBar(
						player,
						"convoy_engineer_checkpoint",
						40,
						60,
						"§6Новая линия обороны §8• §fсооружения свёрнуты, детали "
								+ engineerParts.get(member.playerId()) + "/100"
				);
			}
		}
	}

	/**
	 * Removes every structure's blocks and forgets all structures.
	 */
	private void clearEngineerStructures(MinecraftServer server) {
		if (engineerStructures.isEmpty()) {
			return;
		}

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				removeEngineerBlocks(server, structure);
			}
		}

		engineerStructures.clear();
	}

	/**
	 * Removes one player's structures together with their blocks.
	 */
	private void clearEngineerStructures(MinecraftServer server, UUID playerId) {
		List<PlacedEngineerStructure> owned = engineerStructures.remove(playerId);

		if (owned == null || owned.isEmpty()) {
			return;
		}

		for (PlacedEngineerStructure structure : owned) {
			removeEngineerBlocks(server, structure);
		}
	}

	/**
	 * Forgets a structure and removes its blocks, or, when keepCurrentBlocks is true, leaves them
	 * and only empties turret dispensers and removes its arrows in flight.
	 */
	private void removeEngineerStructure(
			MinecraftServer server,
			PlacedEngineerStructure structure,
			boolean keepCurrentBlocks,
			String cause
	) {
		if (structure == null) {
			return;
		}

		List<PlacedEngineerStructure> owned = engineerStructures.get(structure.ownerId());

		if (owned != null) {
			owned.remove(structure);

			// Empty owner lists are removed, so the map only holds owners who still have
			// structures.
			if (owned.isEmpty()) {
				engineerStructures.remove(structure.ownerId());
			}
		}

		// Invalid structures from tickEngineerStructures take this branch.
		if (keepCurrentBlocks) {
			ServerLevel level = level(server, structure.dimension());
			if (level != null) {
				purgeTurretPayload(level, structure);
			}
		} else {
			removeEngineerBlocks(server, structure);
		}
	}

	/**
	 * Clears the turret payload, empties dispensers and removes each recorded block that still has
	 * the recorded block type. Blocks replaced by something else stay.
	 */
	private void removeEngineerBlocks(MinecraftServer server, PlacedEngineerStructure structure) {
		ServerLevel level = level(server, structure.dimension());

		if (level == null) {
			return;
		}

		purgeTurretPayload(level, structure);

		for (StructureBlock block : structure.blocks()) {
			BlockEntity blockEntity = level.m_7702_(block.position());
			if (blockEntity instanceof DispenserBlockEntity dispenser) {
				dispenser.m_6211_();
				dispenser.m_6596_();
			}

			BlockState current = level.m_8055_(block.position());

			if (current.m_60713_(block.state().m_60734_())) {
				level.m_7471_(block.position(), false);
			}
		}
	}

	/**
	 * Empties the turret's dispensers and discards arrows still flying with this structure's id
	 * within 128 blocks of the origin.
	 */
	private void purgeTurretPayload(ServerLevel level, PlacedEngineerStructure structure) {
		if (level == null || structure == null || structure.type() != EngineerStructureType.TURRET) {
			return;
		}

		for (BlockPos dispenserPosition : structure.dispenserPositions()) {
			BlockEntity blockEntity = level.m_7702_(dispenserPosition);
			if (blockEntity instanceof DispenserBlockEntity dispenser) {
				dispenser.m_6211_();
				dispenser.m_6596_();
			}
		}

		// Arrows farther than 128 blocks from the origin are not found by this search.
		AABB area = new AABB(structure.origin()).m_82400_(128.0D);

		for (AbstractArrow arrow : level.m_6443_(
				AbstractArrow.class,
				area,
				candidate -> candidate.getPersistentData().m_128471_(TURRET_ARROW_TAG)
						&& candidate.getPersistentData().m_128403_(TURRET_ARROW_STRUCTURE_TAG)
						&& structure.id().equals(candidate.getPersistentData().m_128342_(TURRET_ARROW_STRUCTURE_TAG))
		)) {
			arrow.m_146870_();
		}
	}

	/**
	 * RED and BLUE swap; every other team maps to NONE.
	 */
	private static MatchTeam opposite(MatchTeam team) {
		return team == MatchTeam.RED
				? MatchTeam.BLUE
				: team == MatchTeam.BLUE ? MatchTeam.RED : MatchTeam.NONE;
	}

	/**
	 * Display name for each type; BARRICADE and any type not listed use the default label.
	 */
	private static String structureLabel(EngineerStructureType type) {
		return switch (type) {
			case LOW_COVER -> "Низкое укрытие";
			case CORNER_COVER -> "Угловое укрытие";
			case TURRET -> "Автоматическая турель";
			case SUPPLY_STATION -> "Станция снабжения";
			default -> "Баррикада";
		};
	}

	/**
	 * Entry point with a pulse flag. It passes a zero hold, so a non-pulse call takes the heal
	 * path unless the channel length is zero.
	 */
	public synchronized MatchActionResult useMedic(ServerPlayer player, boolean pulse) {
		return useMedic(
				player,
				pulse ? ConvoyAbilityChannel.ALTERNATE : ConvoyAbilityChannel.PRIMARY,
				0
		);
	}

	/**
	 * Medic routing. The alternate key fires the team pulse. The primary key revives when held for
	 * the full channel, or for at least 12 ticks with a downed ally in range, and heals the aimed
	 * ally otherwise.
	 */
	public synchronized MatchActionResult useMedic(
			ServerPlayer player,
			ConvoyAbilityChannel channel,
			int heldTicks
	) {
		AbilityContext context = context(player, "medic");

		if (!context.valid()) {
			return MatchActionResult.failure(context.problem());
		}

		long now = player.m_284548_().m_46467_();

		if (channel == ConvoyAbilityChannel.ALTERNATE) {
			return activateMedicPulse(player, context, now);
		}

		// The nearest downed ally is looked up before deciding, so its presence lowers the hold
		// needed to enter the revive path.
		DownedAlly downedAlly = nearestDownedAlly(
				player,
				context.session(),
				context.member(),
				ConvoyAbilityRules.MEDIC_REVIVE_RANGE,
				now
		);

		// Example: a 15-tick hold near a downed ally goes to reviveAsMedic, which refuses it if 15
		// is below the channel length, instead of falling back to healing.
		if (heldTicks >= ConvoyAbilityRules.MEDIC_REVIVE_CHANNEL_TICKS || (downedAlly != null && heldTicks >= 12)) {
			return reviveAsMedic(player, context, downedAlly, heldTicks, now);
		}

		return healAsMedic(player, context, now);
	}

	/**
	 * Heals the ally aimed at best within 7 blocks by the smaller of MEDIC_HEAL_AMOUNT and the
	 * missing health. It also removes two effects and charges the medic by the amount actually
	 * healed.
	 */
	private MatchActionResult healAsMedic(
			ServerPlayer player,
			AbilityContext context,
			long now
	) {
		ServerPlayer ally = aimedAlly(
				context.server(),
				context.session(),
				context.member(),
				player,
				7.0D
		);

		// With no aimed ally, a downed ally nearby turns the reply into a hint to hold longer.
		if (ally == null) {
			DownedAlly downedAlly = nearestDownedAlly(
					player,
					context.session(),
					context.member(),
					ConvoyAbilityRules.MEDIC_REVIVE_RANGE,
					now
			);

			if (downedAlly != null) {
				return MatchActionResult.failure(
						"Удерживайте V 2.5 секунды для реанимации"
				);
			}

			return MatchActionResult.failure(
					"Наведитесь на раненого союзника или подойдите к павшему бойцу"
			);
		}

		// The cooldown is checked only after a target was found, so aiming at nobody reports the
		// missing target first.
		long wait = cooldownRemaining(player, "medic_heal", now);

		if (wait > 0L) {
			return MatchActionResult.failure(
					"Медицинское устройство готово через "
							+ seconds(wait) + " сек."
			);
		}

		// 0.01 or less of missing health counts as full, so leftovers from rounding are not
		// healed.
		float missingHealth = ally.m_21233_() - ally.m_21223_();

		if (missingHealth <= 0.01F) {
			return MatchActionResult.failure("Союзник уже полностью здоров");
		}

		float actualHeal = Math.min(ConvoyAbilityRules.MEDIC_HEAL_AMOUNT, missingHealth);
		ally.m_5634_(actualHeal);
		ally.m_21195_(MobEffects.f_19597_);
		ally.m_21195_(MobEffects.f_19613_);

		int oldCharge = medicCharge.getOrDefault(
				player.m_20148_(),
				0
		);

		// Charge grows with the heal actually applied, so topping up 2 health earns less than a
		// full heal.
		int newCharge = ConvoyAbilityRules.medicChargeAfterHeal(
				oldCharge,
				actualHeal
		);

		medicCharge.put(player.m_20148_(), newCharge);
		// Heal and revive share this cooldown key.
		setCooldown(player, "medic_heal", now + ConvoyAbilityRules.MEDIC_HEAL_COOLDOWN_TICKS);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123750_,
				ally.m_20185_(),
				ally.m_20186_() + 1.0D,
				ally.m_20189_(),
				6,
				0.25D,
				0.35D,
				0.25D,
				0.01D
		);

		player.m_284548_().m_5594_(
				null,
				ally.m_20183_(),
				SoundEvents.f_11871_,
				SoundSource.PLAYERS,
				0.55F,
				1.45F
		);

		PlayerNotificationService.actionBar(
				player,
				"convoy_medic_heal",
				40,
				50,
				"§aЛечение: §f" + ally.m_36316_().getName()
						+ " §8• §bмедзаряд " + newCharge + "%"
		);

		PlayerNotificationService.actionBar(
				ally,
				"convoy_medic_healed",
				20,
				40,
				"§aМедик восстановил §f" + Math.round(actualHeal)
						+ " HP §8• §7замедление снято"
		);

		ConvoyClassManager.get().recordHealing(player, actualHeal);

		return MatchActionResult.ok("Союзник вылечен");
	}

	/**
	 * Team pulse at full charge. It heals, cleanses and protects every living teammate in range,
	 * the medic included, then empties the charge. When nobody qualifies it fails without spending
	 * charge.
	 */
	private MatchActionResult activateMedicPulse(
			ServerPlayer player,
			AbilityContext context,
			long now
	) {
		int charge = medicCharge.getOrDefault(
				player.m_20148_(),
				0
		);

		if (charge < ConvoyAbilityRules.MEDIC_MAX_CHARGE) {
			return MatchActionResult.failure(
					"Командный импульс заряжен на " + charge + "%"
			);
		}

		int acceptedTargets = 0;
		float totalHealing = 0.0F;

		for (MatchMember member : context.session().roster()) {
			if (member.role() != MatchRole.PARTICIPANT
					|| member.team() != context.member().team()
					|| !member.connected()) {
				continue;
			}

			ServerPlayer ally = context.server()
					.m_6846_()
					.m_11259_(member.playerId());

			if (ally == null
					|| ally.m_284548_() != player.m_284548_()
					|| !ally.m_6084_()
					|| ally.m_5833_()
					|| player.m_20270_(ally) > ConvoyAbilityRules.MEDIC_PULSE_RADIUS) {
				continue;
			}

			// Healing never exceeds missing health; allies at full health still get the cleanse
			// and protection.
			float missingHealth = Math.max(
					0.0F,
					ally.m_21233_() - ally.m_21223_()
			);

			float healing = Math.min(ConvoyAbilityRules.MEDIC_PULSE_HEAL_AMOUNT, missingHealth);

			if (healing > 0.0F) {
				ally.m_5634_(healing);
			}

			totalHealing += healing;
			ally.m_21195_(MobEffects.f_19597_);
			ally.m_21195_(MobEffects.f_19613_);
			// Protection adds the knockback modifier until the pulse ends, and cleanupProtection
			// removes it later.
			applyProtection(ally, now + ConvoyAbilityRules.MEDIC_PULSE_DURATION_TICKS);

			ally.m_7292_(new MobEffectInstance(
					MobEffects.f_19606_,
					ConvoyAbilityRules.MEDIC_PULSE_DURATION_TICKS,
					0,
					false,
					true,
					true
			));

			// The medic gets only the summary, not the target notice.
			if (!ally.m_20148_().equals(player.m_20148_())) {
				PlayerNotificationService.actionBar(
						ally,
						"convoy_medic_team_pulse_target",
						40,
						60,
						"§bКомандный импульс §8• §fлечение, очищение и защита на 5 секунд"
				);
			}

			acceptedTargets++;
		}

		if (acceptedTargets <= 0) {
			return MatchActionResult.failure(
					"Рядом нет живых союзников"
			);
		}

		// Charge is spent only after at least one ally was reached.
		medicCharge.put(player.m_20148_(), 0);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123750_,
				player.m_20185_(),
				player.m_20186_() + 0.8D,
				player.m_20189_(),
				24,
				1.80D,
				0.70D,
				1.80D,
				0.04D
		);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123810_,
				player.m_20185_(),
				player.m_20186_() + 0.8D,
				player.m_20189_(),
				28,
				2.00D,
				0.65D,
				2.00D,
				0.05D
		);

		player.m_284548_().m_5594_(
				null,
				player.m_20183_(),
				SoundEvents.f_11736_,
				SoundSource.PLAYERS,
				0.85F,
				1.35F
		);

		PlayerNotificationService.actionBar(
				player,
				"convoy_medic_team_pulse",
				40,
				70,
				"§bКомандный импульс §8• §fбойцов: §a" + acceptedTargets
						+ " §8• §fлечение: §a" + Math.round(totalHealing)
		);

		ConvoyClassManager.get().recordHealing(player, totalHealing);

		return MatchActionResult.ok("Командный защитный импульс активирован");
	}

    /**
     * Revives a downed ally. Checks run in order: a target exists, the shared cooldown, charge,
     * channel length, damage during the hold, then the rules' final check. After that SpawnManager
     * places the player at the stored spot.
     */
    private MatchActionResult reviveAsMedic(ServerPlayer player, AbilityContext context,
                                            DownedAlly ally, int holdTicks, long gameTime) {
        if (ally == null) {
            return MatchActionResult.failure("Рядом нет павшего союзника для реанимации");
        }
        int charge = medicCharge.getOrDefault(player.m_20148_(), 0);
        long readyIn = cooldownRemaining(player, "medic_heal", gameTime);
        if (readyIn > 0L) {
            return MatchActionResult.failure("Реанимация готова через " + seconds(readyIn) + " сек.");
        }
        // Damage taken during the hold window interrupts the revive
        boolean hitSinceStart = lastMedicDamageTick.getOrDefault(player.m_20148_(), Long.MIN_VALUE)
            >= gameTime - Math.max(0, holdTicks);
        // Distance and remaining window go to medicCanRevive, which makes the final decision.
        double distance = player.m_20182_().m_82554_(ally.position());
        int remainingTicks = safeTicks(Math.max(0L, ally.expiresAt() - gameTime));
        // Charge is checked before hold length, so a medic low on charge hears about charge even
        // after a full hold.
        if (charge < ConvoyAbilityRules.MEDIC_REVIVE_COST) {
            return MatchActionResult.failure("Для реанимации нужно 60% медзаряда §8• §fсейчас " + charge + "%");
        }
        if (holdTicks < ConvoyAbilityRules.MEDIC_REVIVE_CHANNEL_TICKS) {
            return MatchActionResult.failure("Удерживайте V 2.5 секунды для реанимации");
        }
        // Any damage at or after the hold start interrupts. At tick 1000 with a 50-tick hold,
        // damage on tick 950 or later fails the revive.
        if (hitSinceStart) {
            return MatchActionResult.failure("Реанимация сорвана полученным уроном");
        }
        if (!ConvoyAbilityRules.medicCanRevive(charge, holdTicks, false, distance, remainingTicks)) {
            return MatchActionResult.failure("Сигнал павшего союзника недоступен");
        }
        ServerPlayer revived = context.server().m_6846_().m_11259_(ally.playerId());
        ServerLevel level = level(context.server(), ally.dimension());
        // An offline player or a missing level ends that downed entry.
        if (revived == null || level == null) {
            downedAllies.remove(ally.playerId());
            return MatchActionResult.failure("Союзник больше недоступен для реанимации");
        }
        MatchActionResult spawnResult = SpawnManager.get().reviveParticipantAt(
            revived,
            level,
            ally.position(),
            ally.yaw(),
            ally.pitch(),
            ConvoyAbilityRules.MEDIC_REVIVE_HEALTH_FRACTION,
            ConvoyAbilityRules.MEDIC_REVIVE_PROTECTION_TICKS
        );
        // A failed respawn also discards the downed entry and returns SpawnManager's own result.
        if (!spawnResult.success()) {
            downedAllies.remove(ally.playerId());
            return spawnResult;
        }
        // The revive cost is subtracted without going below zero, and the longer revive cooldown
        // replaces the heal cooldown.
        medicCharge.put(player.m_20148_(), Math.max(0, charge - ConvoyAbilityRules.MEDIC_REVIVE_COST));
        setCooldown(player, "medic_heal", gameTime + ConvoyAbilityRules.MEDIC_REVIVE_COOLDOWN_TICKS);
        downedAllies.remove(ally.playerId());
        level.m_8767_(
            ParticleTypes.f_123767_,
            ally.position().f_82479_,
            ally.position().f_82480_ + 0.8D,
            ally.position().f_82481_,
            36,
            0.55D,
            0.9D,
            0.55D,
            0.08D
        );
        level.m_5594_(
            null,
            BlockPos.m_274561_(ally.position().f_82479_, ally.position().f_82480_, ally.position().f_82481_),
            SoundEvents.f_12513_,
            SoundSource.PLAYERS,
            0.8F,
            1.25F
        );
        PlayerNotificationService.actionBar(player, "convoy_medic_revive", 40, 70, "§aРеанимация успешна: §f"
            + ally.playerName() + " §8• §bмедзаряд " + medicCharge.get(player.m_20148_()) + "%");
        ConvoyClassManager.get().recordRevive(player);
        return MatchActionResult.ok("Союзник возвращён в бой");
    }
    /**
     * Expires downed entries and draws their markers. An entry goes when its match differs, its
     * window ends, the player is offline, or, more than two ticks after creation, the player's
     * spawn state is not WAITING.
     */
    private void tickDownedAllies(MinecraftServer server, MatchSession session, long gameTime) {
        Iterator<Map.Entry<UUID, DownedAlly>> iterator = downedAllies.entrySet().iterator();
        while (iterator.hasNext()) {
            DownedAlly ally = iterator.next().getValue();
            if (!ally.matchId().equals(session.id()) || gameTime >= ally.expiresAt()) {
                iterator.remove();
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(ally.playerId());
            if (player == null) {
                iterator.remove();
                continue;
            }
            SpawnLifeState state = SpawnManager.get().state(server, ally.playerId())
                .map(value -> value.state()).orElse(SpawnLifeState.ALIVE);
            // The two-tick grace gives the spawn state time to switch to WAITING after the
            // elimination.
            if (gameTime > ally.createdAt() + 2L && state != SpawnLifeState.WAITING) {
                iterator.remove();
            }
        }
        // Markers are drawn every 5 ticks, and only when entries exist.
        if (gameTime % 5L != 0L || downedAllies.isEmpty()) {
            return;
        }
        for (DownedAlly ally : downedAllies.values()) {
            ServerLevel level = level(server, ally.dimension());
            if (level == null) {
                continue;
            }
            for (MatchMember member : session.roster()) {
                if (member.role() == MatchRole.PARTICIPANT
                    && member.team() == ally.team()
                    && member.connected()
                    && !member.playerId().equals(ally.playerId())
                    && "medic".equals(selectedClassId(server, member.playerId()))) {
                    ServerPlayer medic = server.m_6846_().m_11259_(member.playerId());
                    // Markers go only to living medics of the same team in the same level within
                    // 40 blocks, and are sent to them alone.
                    if (medic != null && medic.m_284548_() == level && medic.m_6084_() && !medic.m_5833_()
                        && !(medic.m_20182_().m_82554_(ally.position()) > 40.0D)) {
                        level.m_8624_(
                            medic,
                            ParticleTypes.f_123750_,
                            true,
                            ally.position().f_82479_,
                            ally.position().f_82480_ + 0.55D,
                            ally.position().f_82481_,
                            1,
                            0.10D,
                            0.18D,
                            0.10D,
                            0.0D
                        );
                        level.m_8624_(
                            medic,
                            ParticleTypes.f_123810_,
                            true,
                            ally.position().f_82479_,
                            ally.position().f_82480_ + 0.15D,
                            ally.position().f_82481_,
                            2,
                            0.20D,
                            0.35D,
                            0.20D,
                            0.005D
                        );
                    }
                }
            }
        }
    }

    /**
     * Nearest downed teammate of the medic: same match and dimension, not the medic, still in its
     * window and within maxDistance.
     */
    private DownedAlly nearestDownedAlly(ServerPlayer medic, MatchSession session,
                                         MatchMember medicMember, double maxDistance, long gameTime) {
        if (medic == null || session == null || medicMember == null) {
            return null;
        }
        return downedAllies.values().stream()
            .filter(ally -> ally.matchId().equals(session.id()))
            .filter(ally -> ally.team() == medicMember.team())
            .filter(ally -> !ally.playerId().equals(medic.m_20148_()))
            .filter(ally -> ally.dimension().equals(dimension(medic)))
            .filter(ally -> ally.expiresAt() > gameTime)
            .filter(ally -> medic.m_20182_().m_82554_(ally.position()) <= maxDistance)
            .min(Comparator.comparingDouble(ally -> medic.m_20182_().m_82554_(ally.position())))
            .orElse(null);
    }

    /**
     * Stores the eliminated participant's position and view for a later revive. This happens only
     * in the active phase of a Convoy match and only for playable teams.
     */
    private void recordDownedAlly(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE
            || member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable()) {
            return;
        }
        long tick = player.m_284548_().m_46467_();
        downedAllies.put(player.m_20148_(), new DownedAlly(
            session.id(),
            player.m_20148_(),
            member.team(),
            player.m_36316_().getName(),
            dimension(player),
            player.m_20182_(),
            player.m_146908_(),
            player.m_146909_(),
            tick,
            tick + ConvoyAbilityRules.MEDIC_REVIVE_WINDOW_TICKS
        ));
    }

    /**
     * Broad scan around the cleaner. It breaks disguises of enemy saboteurs and reveals stealthed
     * enemy scouts within CLEANER_SCAN_RADIUS, marks enemy charges in range with particles only
     * the cleaner sees, and ends hacks on the cleaner's own structures. The counts stay on the HUD
     * for a while.
     */
    public synchronized MatchActionResult scanAsCleaner(ServerPlayer player) {
        AbilityContext context = context(player, "cleaner");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        long tick = player.m_284548_().m_46467_();
        long readyIn = cooldownRemaining(player, "cleaner_scan", tick);
        if (readyIn > 0L) {
            return MatchActionResult.failure("Сканер готов через " + seconds(readyIn) + " сек.");
        }
        int saboteurs = 0;
        int detectedCharges = 0;
        int repairedDevices = 0;
        for (MatchMember member : context.session().roster()) {
            if (member.role() != MatchRole.PARTICIPANT
                || member.team() == context.member().team()
                || !member.team().playable()
                || !member.connected()) {
                continue;
            }
            ServerPlayer enemy = context.server().m_6846_().m_11259_(member.playerId());
            if (enemy == null
                || enemy.m_284548_() != player.m_284548_()
                || !enemy.m_6084_()
                || enemy.m_5833_()
                || player.m_20270_(enemy) > ConvoyAbilityRules.CLEANER_SCAN_RADIUS) {
                continue;
            }
            String enemyClass = selectedClassId(context.server(), enemy.m_20148_());
            // Breaking a disguise here also locks out a new disguise and reveals the saboteur to
            // the cleaner's team.
            if ("saboteur".equals(enemyClass) && isDisguised(enemy)) {
                breakDisguise(enemy, "§cСканер Зачистника раскрыл чужой облик", true, context.member().team(), ConvoyAbilityRules.CLEANER_REVEAL_TICKS);
                saboteurs++;
            } else if ("scout".equals(enemyClass) && isScoutStealthed(enemy)) {
                // Scouts are revealed to the cleaner's team without ending their stealth;
                // syncScoutStealth then decides how each viewer sees them.
                revealTarget(context.server(), context.session(), context.member().team(), enemy, tick + ConvoyAbilityRules.CLEANER_REVEAL_TICKS, false);
                PlayerNotificationService.actionBar(enemy, "convoy_scout_revealed", 40, 45,
                    "§cСканер Зачистника обнаружил вас");
                saboteurs++;
            }
        }
        for (List<PlacedCharge> list : charges.values()) {
            for (PlacedCharge charge : list) {
                if (charge.team() == context.member().team()
                    || !charge.dimension().equals(dimension(player))) {
                    continue;
                }
                Vec3 position = Vec3.m_82512_(charge.position());
                // Charge detection range comes from ConvoyAbilityRules.cleanerDetects.
                if (!ConvoyAbilityRules.cleanerDetects(player.m_20182_().m_82554_(position))) {
                    continue;
                }
                player.m_284548_().m_8624_(
                    player,
                    ParticleTypes.f_123797_,
                    true,
                    position.f_82479_,
                    position.f_82480_ + 0.2D,
                    position.f_82481_,
                    18,
                    0.25D,
                    0.25D,
                    0.25D,
                    0.02D
                );
                detectedCharges++;
            }
        }
        // The broad scan measures from the feet, stored here under the name eye. The look vector
        // is passed along but only the focused mode uses it.
        Vec3 eye = player.m_20182_();
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        repairedDevices = cleanseHackedStructures(player, context.member().team(), eye, look, false, tick);
        cleanerLastSaboteurs.put(player.m_20148_(), saboteurs);
        cleanerLastCharges.put(player.m_20148_(), detectedCharges);
        cleanerLastDevices.put(player.m_20148_(), repairedDevices);
        cleanerScanResultUntil.put(player.m_20148_(), tick + ConvoyAbilityRules.CLEANER_SCAN_RESULT_TICKS);
        setCooldown(player, "cleaner_scan", tick + ConvoyAbilityRules.CLEANER_SCAN_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144231_, SoundSource.PLAYERS,
            0.8F, 1.35F);
        PlayerNotificationService.actionBar(player, "convoy_cleaner_scan", 40, 70,
            "§6Сканирование §8• §fскрытые цели: §e" + saboteurs + " §8• §fзаряды: §c" + detectedCharges
            + " §8• §fочищено устройств: §b" + repairedDevices);
        ConvoyClassManager.get().recordDetection(player, saboteurs, detectedCharges, repairedDevices);
        return MatchActionResult.ok("Сканирование завершено");
    }

    /**
     * Directed scan in a cone from the eyes. It reveals enemy saboteurs, disguised or not, and
     * stealthed scouts, marks enemy charges in the cone, and cleanses the cleaner's hacked
     * structures in the cone. It uses its own cooldown.
     */
    private MatchActionResult focusedScanAsCleaner(ServerPlayer cleaner){
        AbilityContext context=context(cleaner,"cleaner"); if(!context.valid()) return MatchActionResult.failure(context.problem());
        long now=cleaner.m_284548_().m_46467_(); long wait=cooldownRemaining(cleaner,"cleaner_focus",now);
        if(wait>0) return MatchActionResult.failure("Направленный скан готов через "+seconds(wait)+" сек.");
        Vec3 eye=cleaner.m_146892_(); Vec3 look=cleaner.m_20252_(1F).m_82541_();
        int saboteurs=0; int chargesFound=0;
        for(MatchMember member:context.session().roster()){
            if(member.role()!=MatchRole.PARTICIPANT||!member.connected()||!member.team().playable()||member.team()==context.member().team()) continue;
            String className=selectedClassId(context.server(),member.playerId());
            // Only saboteurs and scouts are examined.
            if(!"saboteur".equals(className)&&!"scout".equals(className)) continue;
            ServerPlayer suspect=context.server().m_6846_().m_11259_(member.playerId());
            if(suspect==null||suspect.m_5833_()||!suspect.m_6084_()||suspect.m_284548_()!=cleaner.m_284548_()) continue;
            Vec3 target=suspect.m_20191_().m_82399_().m_82546_(eye); double distance=target.m_82553_();
            if(distance<0.01D) continue;
            double dot=look.m_82526_(target.m_82490_(1D/distance));
            if(!ConvoyAbilityRules.focusedCleanerContains(distance,dot)) continue;
            if("saboteur".equals(className)&&isDisguised(suspect)){
                breakDisguise(suspect,"§cНаправленный скан раскрыл ваш облик",true,context.member().team(),ConvoyAbilityRules.CLEANER_FOCUSED_REVEAL_TICKS);
                saboteurs++;
            } else if("scout".equals(className)&&isScoutStealthed(suspect)){
                revealTarget(context.server(),context.session(),context.member().team(),suspect,now+ConvoyAbilityRules.CLEANER_FOCUSED_REVEAL_TICKS,false);
                PlayerNotificationService.actionBar(suspect,"convoy_scout_revealed_focus",40,55,"§cНаправленный скан обнаружил вас");
                saboteurs++;
            } else if("saboteur".equals(className)){
                revealTarget(context.server(),context.session(),context.member().team(),suspect,now+ConvoyAbilityRules.CLEANER_FOCUSED_REVEAL_TICKS,false);
                saboteurs++;
            }
        }
        for(List<PlacedCharge> list:charges.values()) for(PlacedCharge charge:list){
            if(charge.team()==context.member().team()||!charge.dimension().equals(dimension(cleaner))) continue;
            Vec3 target=Vec3.m_82512_(charge.position()); Vec3 difference=target.m_82546_(eye); double distance=difference.m_82553_();
            if(distance<0.01D) continue;
            double dot=look.m_82526_(difference.m_82490_(1D/distance));
            if(!ConvoyAbilityRules.focusedCleanerContains(distance,dot)) continue;
            cleaner.m_284548_().m_8624_(cleaner,ParticleTypes.f_123797_,true,target.f_82479_,target.f_82480_+.15D,target.f_82481_,20,.2D,.2D,.2D,.02D);
            chargesFound++;
        }
        int devices=cleanseHackedStructures(cleaner,context.member().team(),eye,look,true,now);
        cleanerLastSaboteurs.put(cleaner.m_20148_(),saboteurs); cleanerLastCharges.put(cleaner.m_20148_(),chargesFound);
        cleanerLastDevices.put(cleaner.m_20148_(),devices); cleanerScanResultUntil.put(cleaner.m_20148_(),now+ConvoyAbilityRules.CLEANER_SCAN_RESULT_TICKS);
        setCooldown(cleaner,"cleaner_focus",now+ConvoyAbilityRules.CLEANER_FOCUSED_COOLDOWN_TICKS);
        cleaner.m_284548_().m_5594_(null,cleaner.m_20183_(),SoundEvents.f_144231_,SoundSource.PLAYERS,.72F,1.7F);
        ConvoyClassManager.get().recordDetection(cleaner,saboteurs,chargesFound,devices);
        return MatchActionResult.ok("Направленный скан: скрытые цели "+saboteurs+", заряды "+chargesFound+", очищено устройств "+devices);
    }

    /** Performs the saboteur's identity theft or device hack after class validation. */
    public synchronized MatchActionResult useSaboteurDevice(ServerPlayer player,boolean hack){
        // hack true runs the device hack and false steals an identity; the class check comes
        // first.
        AbilityContext context=context(player,"saboteur"); if(!context.valid()) return MatchActionResult.failure(context.problem());
        return hack?hackAsSaboteur(player,context):stealIdentity(player,context);
    }

    /** Breaks scout stealth and, for a braced gunner with active suppression, suppresses enemies near the shot line. */
    public synchronized void onGunShot(ServerPlayer player){
        if(player==null||player.m_20194_()==null) return;
        MinecraftServer server=player.m_20194_(); UUID shooterId=player.m_20148_(); long now=player.m_284548_().m_46467_();
        breakScoutStealth(player,"§eВыстрел снял невидимость");
        // Suppression applies only for a braced gunner with an active sector who is holding the
        // class primary.
        if(!"gunner".equals(selectedClassId(server,shooterId))||!gunnerBraced.contains(shooterId)||gunnerSuppressionUntil.getOrDefault(shooterId,0L)<=now||!holdingClassPrimary(server,player,"gunner")) return;
        MatchSession session=MatchManager.get().session(server).orElse(null); MatchMember member=session==null?null:session.member(shooterId).orElse(null);
        if(!supports(session)||member==null||member.role()!=MatchRole.PARTICIPANT) return;
        Vec3 eye=player.m_146892_(); Vec3 view=player.m_20252_(1F).m_82541_();
        // The shot line runs 28 blocks from the eyes and stops at the first block.
        Vec3 far=eye.m_82549_(view.m_82490_(28D));
        HitResult trace=player.m_284548_().m_45547_(new ClipContext(eye,far,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
        Vec3 shotEnd=trace.m_6662_()==HitResult.Type.BLOCK?trace.m_82450_():far;
        for(MatchMember opponent:session.roster()){
            if(opponent.role()!=MatchRole.PARTICIPANT||!opponent.connected()||!opponent.team().playable()||opponent.team()==member.team()) continue;
            ServerPlayer enemy=server.m_6846_().m_11259_(opponent.playerId());
            if(enemy==null||enemy.m_5833_()||!enemy.m_6084_()||enemy.m_284548_()!=player.m_284548_()||SpawnManager.get().damageBlocked(enemy)) continue;
            SuppressionKey key=new SuppressionKey(shooterId,enemy.m_20148_());
            // The same gunner can suppress each enemy at most once per 8 ticks.
            if(gunnerSuppressionTargetUntil.getOrDefault(key,0L)>now) continue;
            Vec3 body=enemy.m_20191_().m_82399_();
            double distance=ConvoyAbilityRules.distanceToSegment(new ConvoyAbilityRules.Vec3Like(body.f_82479_,body.f_82480_,body.f_82481_),new ConvoyAbilityRules.Vec3Like(eye.f_82479_,eye.f_82480_,eye.f_82481_),new ConvoyAbilityRules.Vec3Like(shotEnd.f_82479_,shotEnd.f_82480_,shotEnd.f_82481_));
            // Enemies whose body center lies within 2.25 blocks of the shot line are suppressed
            // even when not hit.
            if(distance>2.25D) continue;
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_,25,0,false,true,true));
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19613_,25,0,false,true,true));
            gunnerSuppressionTargetUntil.put(key,now+8L); enemy.m_284548_().m_8767_(ParticleTypes.f_123762_,enemy.m_20185_(),enemy.m_20186_()+1D,enemy.m_20189_(),3,.18D,.25D,.18D,.01D);
            PlayerNotificationService.actionBar(enemy,"convoy_gunner_near_miss",20,25,"§6Подавляющий огонь §8• §fдержитесь в укрытии");
        }
    }

    /**
     * Hit hook for guns. Any damaging hit on an enemy breaks a disguise and reveals the target to
     * the attacker's team for 60 ticks. Braced gunners hitting with their class primary also slow
     * the target.
     */
    public synchronized void onGunHit(ServerPlayer attacker,Entity hurtEntity,double amount,boolean headshot,String gunId){
        if(!(hurtEntity instanceof ServerPlayer target)||attacker==null||attacker.m_20194_()==null) return;
        MinecraftServer server=attacker.m_20194_(); MatchSession session=MatchManager.get().session(server).orElse(null);
        MatchMember member=session==null?null:session.member(attacker.m_20148_()).orElse(null);
        if(!supports(session)||member==null||member.role()!=MatchRole.PARTICIPANT||!enemy(session,member,target)) return;
        if(amount>0D&&isDisguised(target)) breakDisguise(target,"§cПопадание раскрыло чужой облик",true,member.team(),60);
        String className=selectedClassId(server,attacker.m_20148_());
        ConvoyClassDefinition primary=ConvoyClassManager.get().selected(server,attacker.m_20148_()).orElse(null);
        // Gun ids are compared trimmed and lowercased.
        if(primary==null||!normalizeGunId(primary.primaryWeapon().gunId()).equals(normalizeGunId(gunId))) return;
        if("gunner".equals(className)&&gunnerBraced.contains(attacker.m_20148_())){
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,25,0,false,true,true));
            target.m_284548_().m_8767_(ParticleTypes.f_123762_,target.m_20185_(),target.m_20186_()+1D,target.m_20189_(),3,.18D,.25D,.18D,.01D);
        }
    }

    /**
     * Any non-null player is eligible; there is no class check here.
     */
    public synchronized boolean isControlEligible(ServerPlayer player){
        return player!=null;
    }

    /** Breaks scout stealth when the rules say presence in the control zone exposes the player. */
    public synchronized void onControlZonePresence(ServerPlayer player,boolean confirmedInside){
        if(player==null) return;
        if(ConvoyScoutStealthRules.shouldBreakForControlZone(isScoutStealthed(player),confirmedInside))
            breakScoutStealth(player,"§eВход в зону поезда снял невидимость");
    }
    /**
     * Adjusts convoy control each tick. An active defense brake wins and pauses. Next comes an
     * active sabotage that the rules say stops this command, then an escort boost that raises
     * forward speed. Otherwise the input passes through unchanged.
     */
    public synchronized ControlEffect applyControlEffect(MinecraftServer server,ConvoyState state,ConvoyControlState controlState,int speedMilli,ConvoyDriveCommand command){
        long now=server.m_129783_().m_46467_();
        // The brake is honored only in the ACTIVE convoy phase.
        if(now<brakeUntil&&brakeTeam==state.defenseTeam()&&state.phase()==ConvoyPhase.ACTIVE) return new ControlEffect(ConvoyControlState.PAUSED,0,ConvoyDriveCommand.STOP);
        if(now<sabotageUntil&&ConvoyAbilityRules.sabotageStops(sabotageTeam,state.escortTeam(),state.defenseTeam(),command)) return new ControlEffect(ConvoyControlState.PAUSED,0,ConvoyDriveCommand.STOP);
        // Boost applies only while the command is FORWARD.
        if(now<boostUntil&&boostTeam==state.escortTeam()&&command==ConvoyDriveCommand.FORWARD) return new ControlEffect(controlState,ConvoyAbilityRules.boostedSpeedMilli(speedMilli),command);
        return new ControlEffect(controlState,speedMilli,command);
    }

    /** Resets the state kept for every class other than the applied one. */
    public synchronized void onLoadoutApplied(MinecraftServer server,ServerPlayer player,String classId){
        // Any other class loses its charges and its charge type.
        if(!"demolitionist".equals(classId)){
            clearCharges(server,player.m_20148_());
            demolitionChargeType.remove(player.m_20148_());
        }
        if("mechanic".equals(classId)){
            // putIfAbsent keeps the parts, scrap timer and rotation of an engineer who reapplies
            // the same class.
            engineerParts.putIfAbsent(player.m_20148_(),ConvoyAbilityRules.ENGINEER_PARTS_MAX);
            engineerNextTrainScrapTick.putIfAbsent(player.m_20148_(),player.m_284548_().m_46467_()+ConvoyAbilityRules.ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS);
            engineerRotation.putIfAbsent(player.m_20148_(),0);
        } else {
            clearEngineerStructures(server,player.m_20148_());
            engineerNextTrainScrapTick.remove(player.m_20148_());
            engineerRotation.remove(player.m_20148_());
            engineerSelection.remove(player.m_20148_());
        }
        if(!"medic".equals(classId)) { medicCharge.remove(player.m_20148_()); lastMedicDamageTick.remove(player.m_20148_()); }
        if(!"saboteur".equals(classId)) clearDisguise(player,false);
        if(!"scout".equals(classId)){ scoutMomentum.remove(player.m_20148_()); scoutAdrenalineUntil.remove(player.m_20148_()); breakScoutStealth(player,""); removeScoutSpeed(player); }
        if(!"assault".equals(classId)){ assaultPushUntil.remove(player.m_20148_()); assaultAffected.remove(player.m_20148_()); }
        if(!"gunner".equals(classId)){ gunnerStability.remove(player.m_20148_()); disableGunnerBrace(player,false); }
        if(!"sniper".equals(classId)){ sniperFocus.remove(player.m_20148_()); sniperObservationUntil.remove(player.m_20148_()); sniperAiming.remove(player.m_20148_()); }
        if(!"cleaner".equals(classId)) clearCleanerScanResult(player.m_20148_());
        // The position is reset, so the next tick measures movement from where the loadout was
        // applied.
        lastAbilityPosition.put(player.m_20148_(),player.m_20182_());
    }

    /** Clears all per-player ability state of an eliminated player. */
    public synchronized void onPlayerEliminated(MinecraftServer server,UUID playerId){
        ServerPlayer eliminated=server.m_6846_().m_11259_(playerId);
        // The downed entry is recorded before the rest of the state is cleared.
        if(eliminated!=null) recordDownedAlly(server,eliminated);
        clearCharges(server,playerId); medicCharge.remove(playerId); lastMedicDamageTick.remove(playerId);
        removeProtection(server,playerId);
        // With the player online, modifiers come off through the usual helpers; offline, only the
        // map entries are dropped.
        if(eliminated!=null){ clearDisguise(eliminated,false); breakScoutStealth(eliminated,""); removeScoutSpeed(eliminated); disableGunnerBrace(eliminated,false); }
        else { if(disguises.remove(playerId)!=null) markDisguiseChanged(); scoutStealthUntil.remove(playerId); gunnerBraced.remove(playerId); }
        scoutMomentum.remove(playerId); scoutAdrenalineUntil.remove(playerId);
        assaultPushUntil.remove(playerId); assaultAffected.remove(playerId);
        // Engineer structures, parts and cooldowns are left alone here; releasePlayer removes
        // those.
        demolitionChargeType.remove(playerId);
        gunnerStability.remove(playerId); gunnerSuppressionUntil.remove(playerId);
        gunnerSuppressionTargetUntil.keySet().removeIf(key->key.gunnerId().equals(playerId)||key.targetId().equals(playerId));
        sniperFocus.remove(playerId); sniperObservationUntil.remove(playerId); sniperAiming.remove(playerId);
        clearCleanerScanResult(playerId); lastAbilityPosition.remove(playerId);
        removeRevealsForTarget(playerId);
        pressedSince.keySet().removeIf(key->key.playerId().equals(playerId));
    }

    /**
     * Control state, speed and drive command after ability effects.
     */
    public record ControlEffect(ConvoyControlState state,int speedMilli,ConvoyDriveCommand command){}

    /**
     * Saboteur timings in ticks: 240 after a disguise, 280 after a structure hack or charge
     * disarm, 480 after hacking the train, and 60 ticks of train sabotage, the 3 seconds in its
     * messages.
     */
    private static final long DISGUISE_COOLDOWN_TICKS = 240L;
    private static final long HACK_COOLDOWN_TICKS = 280L;
    private static final long OBJECT_HACK_COOLDOWN_TICKS = 480L;
    private static final long OBJECT_DEBUFF_TICKS = 60L;

    /**
     * Full removal of a player: elimination cleanup plus structures, parts, the downed entry,
     * cooldowns by key prefix and cached client payloads.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        onPlayerEliminated(server, playerId);
        clearEngineerStructures(server, playerId);
        engineerParts.remove(playerId);
        engineerNextTrainScrapTick.remove(playerId);
        engineerRotation.remove(playerId);
        engineerSelection.remove(playerId);
        downedAllies.remove(playerId);
        lastMedicDamageTick.remove(playerId);
        // Keys have the form "playerId@ability", so the prefix matches exactly this player's
        // cooldowns.
        cooldownUntil.keySet().removeIf(key -> key.startsWith(playerId + "@"));
        revealBlockedUntil.remove(playerId);
        lastRevealPayload.remove(playerId);
        lastDisguiseRevision.remove(playerId);
        lastScoutStealthPayload.remove(playerId);
        pressedSince.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Resets a joining player. Cached payloads are dropped so the next syncs resend, the client
     * gets an empty stealth list, two persistent-data keys are deleted and every ability attribute
     * modifier is removed by id.
     */
    public synchronized void onPlayerConnected(ServerPlayer player) {
        if (player == null) {
            return;
        }
        lastRevealPayload.remove(player.m_20148_());
        lastDisguiseRevision.remove(player.m_20148_());
        lastScoutStealthPayload.remove(player.m_20148_());
        FenvanexZeroNetwork.sendConvoyScoutStealth(player, List.of(), List.of());
        // При входе удаляем устаревшие данные скрытия из NBT и сбрасываем сигнал скрытия на клиенте.
        player.getPersistentData().m_128473_(LEGACY_SABOTEUR_CLOAK_TAG);
        player.getPersistentData().m_128473_(LEGACY_SABOTEUR_CLOAK_V2_TAG);
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
            knockback.m_22120_(GUNNER_KNOCKBACK_MODIFIER_ID);
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SCOUT_SPEED_MODIFIER_ID);
            speed.m_22120_(GUNNER_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Removes all ability state of the leaving player, structures and charges included. Cooldown
     * entries stay until releasePlayer or clearRuntime.
     */
    public synchronized void onPlayerDisconnected(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        clearCharges(player.m_20194_(), playerId);
        clearEngineerStructures(player.m_20194_(), playerId);
        engineerParts.remove(playerId);
        engineerNextTrainScrapTick.remove(playerId);
        engineerRotation.remove(playerId);
        engineerSelection.remove(playerId);
        downedAllies.remove(playerId);
        medicCharge.remove(playerId);
        lastMedicDamageTick.remove(playerId);
        removeProtection(player.m_20194_(), playerId);
        clearDisguise(player, false);
        breakScoutStealth(player, "");
        removeScoutSpeed(player);
        disableGunnerBrace(player, false);
        scoutMomentum.remove(playerId);
        scoutAdrenalineUntil.remove(playerId);
        assaultPushUntil.remove(playerId);
        assaultAffected.remove(playerId);
        demolitionChargeType.remove(playerId);
        gunnerStability.remove(playerId);
        gunnerSuppressionUntil.remove(playerId);
        gunnerSuppressionTargetUntil.keySet().removeIf(key -> key.gunnerId().equals(playerId) || key.targetId().equals(playerId));
        sniperFocus.remove(playerId);
        sniperObservationUntil.remove(playerId);
        sniperAiming.remove(playerId);
        clearCleanerScanResult(playerId);
        lastAbilityPosition.remove(playerId);
        removeRevealsForTarget(playerId);
        lastRevealPayload.remove(playerId);
        lastDisguiseRevision.remove(playerId);
        lastScoutStealthPayload.remove(playerId);
        pressedSince.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Section reset on a half change. Clears charges, structures, shared effects, protection,
     * disguises, reveals, medic and class state, then gives every roster mechanic full parts.
     * Unlike clearRuntime, it keeps cooldowns and the active match id.
     */
    public synchronized void resetSection(MinecraftServer server) {
        clearCharges(server);
        clearEngineerStructures(server);
        boostUntil = 0L;
        brakeUntil = 0L;
        sabotageUntil = 0L;
        boostTeam = MatchTeam.NONE;
        brakeTeam = MatchTeam.NONE;
        sabotageTeam = MatchTeam.NONE;
        // A copy is iterated because removeProtection edits the map.
        for (UUID playerId : List.copyOf(protectedUntil.keySet())) {
            removeProtection(server, playerId);
        }
        clearDisguises(server);
        clearReveals(server);
        medicCharge.clear();
        downedAllies.clear();
        lastMedicDamageTick.clear();
        clearCleanerScanResults();
        clearIdentityAbilities(server);
        engineerSelection.clear();
        engineerRotation.clear();
        engineerParts.clear();
        engineerNextTrainScrapTick.clear();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session != null) {
            for (MatchMember member : session.roster()) {
                if ("mechanic".equals(selectedClassId(server, member.playerId()))) {
                    engineerParts.put(member.playerId(), ConvoyAbilityRules.ENGINEER_PARTS_MAX);
                }
            }
        }
        engineerHitCooldown.clear();
        engineerBulletDamageBudget.clear();
        pressedSince.clear();
    }

    public synchronized void finishMatch(MinecraftServer server) {
        clearRuntime(server);
    }

    /**
     * Copies the appearance of the enemy aimed at best within SABOTEUR_DISGUISE_RANGE. The
     * cooldown or an active reveal block stops it.
     */
    private MatchActionResult stealIdentity(ServerPlayer player, AbilityContext context) {
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "saboteur_disguise", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Кража облика готова через " + seconds(remaining) + " сек.");
        }
        if (revealBlockedUntil.getOrDefault(player.m_20148_(), 0L) > time) {
            return MatchActionResult.failure("Вы раскрыты и пока не можете украсть новый облик");
        }
        ServerPlayer target = aimedEnemy(context.server(), context.session(), context.member(), player, ConvoyAbilityRules.SABOTEUR_DISGUISE_RANGE);
        if (target == null) {
            return MatchActionResult.failure("Наведитесь на живого врага в пределах 12 блоков");
        }
        MatchMember targetMember = context.session().member(target.m_20148_()).orElse(null);
        // Targets on a team that is not playable cannot be copied.
        if (targetMember == null || !targetMember.team().playable()) {
            return MatchActionResult.failure("Личность цели недоступна");
        }
        // The snapshot shows the target's team to viewers.
        DisguiseSnapshot snapshot = DisguiseSnapshot.capture(target, targetMember.team());
        disguises.put(player.m_20148_(), snapshot);
        setCooldown(player, "saboteur_disguise", time + DISGUISE_COOLDOWN_TICKS);
        // Bumping the revision makes syncDisguises resend to every viewer.
        markDisguiseChanged();
        syncDisguises(context.server(), context.session());
        player.m_284548_().m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 0.9,
                player.m_20189_(), 22, 0.35, 0.55, 0.35, 0.03);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS,
                0.65F, 1.2F);
        PlayerNotificationService.actionBar(
                player,
                "convoy_saboteur_disguise",
                40,
                70,
                "§5Украден облик: §f" + snapshot.sourceName() + " §8• §7маскировку сбросят попадание или сканер"
        );
        return MatchActionResult.ok("Облик " + snapshot.sourceName() + " скопирован");
    }

    /**
     * Device hack, trying targets in order: an enemy structure within 5.5 blocks, then an enemy
     * charge within 8 blocks, then the train when the saboteur is near its control part.
     */
    private MatchActionResult hackAsSaboteur(ServerPlayer player, AbilityContext context) {
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "saboteur_hack", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Взломщик готов через " + seconds(remaining) + " сек.");
        }
        PlacedEngineerStructure structure = nearestHackableEnemyStructure(player, context.member().team(), 5.5);
        if (structure != null) {
            // The hack flips the structure to the other team for ENGINEER_HACK_TICKS.
            structure.setHackedUntil(time + ConvoyAbilityRules.ENGINEER_HACK_TICKS);
            setCooldown(player, "saboteur_hack", time + HACK_COOLDOWN_TICKS);
            ServerPlayer owner = context.server().m_6846_().m_11259_(structure.ownerId());
            if (owner != null) {
                PlayerNotificationService.actionBar(
                        owner,
                        "convoy_engineer_hacked",
                        40,
                        70,
                        "§5Сооружение взломано: §f" + structureLabel(structure.type()) + " §8• §710 секунд"
                );
            }
            player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11738_, SoundSource.PLAYERS,
                    0.72F, 1.7F);
            return MatchActionResult.ok("Взломано: " + structureLabel(structure.type())
                    + " • система переметнулась на 10 секунд");
        }
        PlacedCharge charge = nearestEnemyCharge(player, context.member().team(), 8.0);
        if (charge != null) {
            // The charge is removed from its owner's list.
            removeCharge(chargeOwner(charge), charge);
            markChargeRemoved(context.server(), charge);
            setCooldown(player, "saboteur_hack", time + HACK_COOLDOWN_TICKS);
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_saboteur_disarm",
                    40,
                    60,
                    "§aВражеский заряд обезврежен"
            );
            return MatchActionResult.ok("Вражеский заряд обезврежен");
        }
        ConvoyState state = ConvoySavedData.get(context.server()).state().orElse(null);
        if (state == null || state.phase() != ConvoyPhase.ACTIVE || !state.hasObject() || !nearObject(player, state)) {
            return MatchActionResult.failure("Наведитесь на устройство рядом или подойдите к управляющей части состава");
        }
        String message;
        // On the train, defense cancels an escort boost and escort cancels a defense brake.
        // Otherwise the hacker's team starts a 60-tick sabotage for applyControlEffect to
        // evaluate.
        if (context.member().team() == state.defenseTeam() && time < boostUntil && boostTeam == state.escortTeam()) {
            boostUntil = 0L;
            boostTeam = MatchTeam.NONE;
            message = "Форсаж Escort отключён";
        } else if (context.member().team() == state.escortTeam() && time < brakeUntil
                && brakeTeam == state.defenseTeam()) {
            brakeUntil = 0L;
            brakeTeam = MatchTeam.NONE;
            message = "Аварийный тормоз Defense взломан";
        } else {
            sabotageUntil = time + OBJECT_DEBUFF_TICKS;
            sabotageTeam = context.member().team();
            message = context.member().team() == state.defenseTeam()
                    ? "Привод Escort заглушён на 3 секунды"
                    : "Откат Defense заглушён на 3 секунды";
        }
        // Train hacks use the longer object cooldown.
        setCooldown(player, "saboteur_hack", time + OBJECT_HACK_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        PlayerNotificationService.actionBar(
                player,
                "convoy_saboteur_hack",
                40,
                60,
                "§dВзлом: §f" + message
        );
        MatchManager.get().announceImportant(context.server(), context.session(),
                "§5Диверсант вмешался в работу состава");
        return MatchActionResult.ok(message);
    }

    /**
     * Explodes one charge. It plays visuals and sound by type, damages and knocks back living
     * entities in the radius except the owner and non-enemy players, then damages structures.
     */
    private void explodeCharge(
            ServerLevel level,
            ServerPlayer owner,
            MatchSession session,
            MatchMember ownerMember,
            PlacedCharge charge
    ) {
        Vec3 center = Vec3.m_82512_(charge.position());
        // A missing type is treated as BLAST.
        DemolitionChargeType type = charge.type() == null ? DemolitionChargeType.BLAST : charge.type();
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        if (type == DemolitionChargeType.BREACH) {
            Vec3 direction = directionVector(charge.facing());
            for (int step = 1; step <= 7; step++) {
                Vec3 particle = center.m_82549_(direction.m_82490_(step * 0.75));
                level.m_8767_(ParticleTypes.f_123797_, particle.f_82479_, particle.f_82480_, particle.f_82481_, 5, 0.35, 0.35, 0.35, 0.04);
            }
        }
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                type == DemolitionChargeType.BREACH ? 1.45F : 1.25F,
                type == DemolitionChargeType.BREACH ? 1.15F : 0.92F
        );
        // Breach charges search 7 blocks, blast charges 4.5.
        double radius = type == DemolitionChargeType.BREACH ? 7.0 : 4.5;
        Vec3 facing = directionVector(charge.facing());
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, area)) {
            // Non-player entities are damaged whatever their team; players must be enemies and not
            // spawn-protected.
            if (target == owner || !target.m_6084_() || target instanceof ServerPlayer other && (!enemy(session, ownerMember, other) || SpawnManager.get().damageBlocked(other))) {
                continue;
            }
            Vec3 targetCenter = target.m_20191_().m_82399_();
            Vec3 delta = targetCenter.m_82546_(center);
            double distance = delta.m_82553_();
            // A target at the center counts as straight ahead.
            double dot = distance <= 0.01 ? 1.0 : facing.m_82526_(delta.m_82490_(1.0 / distance));
            float damage = type == DemolitionChargeType.BREACH
                    ? ConvoyAbilityRules.demolitionBreachDamage(distance, dot)
                    : ConvoyAbilityRules.demolitionDamage(distance);
            // Damage is dealt as player attack damage from the owner. If the hit is refused,
            // knockback and the combat record are skipped.
            if (damage <= 0.0F || !target.m_6469_(level.m_269111_().m_269075_(owner), damage)) {
                continue;
            }
            CombatManager.get().recordHit(owner, target, damage, false, type == DemolitionChargeType.BREACH ? "lozariszero:breach_charge" : "lozariszero:demolition_charge");
            // Breach pushes targets along the facing; blast pushes them away from the center.
            Vec3 push = type == DemolitionChargeType.BREACH ? facing : delta;
            double length = Math.max(0.25, push.m_82553_());
            // Force fades with distance. At distance 2 in a 4.5 radius, a blast gives (1 - 2/4.5)
            // * 0.85, about 0.47, and a vertical lift of 0.18 + 0.47 * 0.32, about 0.33.
            double force = Math.max(0.0, 1.0 - distance / radius) * (type == DemolitionChargeType.BREACH ? 1.1 : 0.85);
            // The horizontal push is the direction divided by its length, floored at 0.25, times
            // force, so targets almost at the center are pushed less than the full force.
            target.m_5997_(push.f_82479_ / length * force, 0.18 + force * 0.32, push.f_82481_ / length * force);
        }
        damageEngineerStructuresFromCharge(
                owner.m_20194_(),
                owner,
                ownerMember.team(),
                level.m_46472_().m_135782_().toString(),
                center,
                type,
                facing
        );
    }

    /**
     * An enemy is a participant on a playable team that differs from the owner's playable team.
     */
    private boolean enemy(MatchSession session, MatchMember ownerMember, ServerPlayer other) {
        MatchMember target = session.member(other.m_20148_()).orElse(null);
        return target != null && target.role() == MatchRole.PARTICIPANT && ownerMember.team().playable() && target.team().playable() && ownerMember.team() != target.team();
    }

    /**
     * Line of sight from start to end. It counts as clear when nothing is hit or the first block
     * hit lies within 0.75 blocks of the end point.
     */
    private boolean visibleFromPoint(ServerLevel level, Entity source, Vec3 start, Vec3 end) {
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82554_(end) <= 0.75;
    }

    /**
     * Ally the player is aiming at within range: visible, alive, in the same level and inside a
     * cone with dot at least 0.72. The lowest score wins, where score is distance plus 8 per unit
     * of missing alignment: 5 blocks at dot 0.9 scores 5.8, while 3 blocks at 0.75 scores 5.0 and
     * wins.
     */
    private ServerPlayer aimedAlly(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (MatchMember candidate : session.roster()) {
            if (candidate.playerId().equals(player.m_20148_()) || candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer other = server.m_6846_().m_11259_(candidate.playerId());
            if (other == null || other.m_5833_() || !other.m_6084_() || other.m_9236_() != player.m_9236_()) {
                continue;
            }
            Vec3 target = other.m_146892_().m_82546_(eye);
            double distance = target.m_82553_();
            if (distance > range || distance < 0.01) {
                continue;
            }
            double dot = view.m_82526_(target.m_82490_(1.0 / distance));
            if (dot < 0.72 || !player.m_142582_(other)) {
                continue;
            }
            double score = distance + (1.0 - dot) * 8.0;
            if (score < bestScore) {
                bestScore = score;
                best = other;
            }
        }
        return best;
    }

    /**
     * Same search as aimedAlly, for enemies on playable teams, with a narrower cone of dot 0.82
     * and a weight of 10 per unit of missing alignment.
     */
    private ServerPlayer aimedEnemy(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (MatchMember candidate : session.roster()) {
            if (candidate.playerId().equals(player.m_20148_()) || candidate.role() != MatchRole.PARTICIPANT || candidate.team() == member.team() || !candidate.team().playable() || !candidate.connected()) {
                continue;
            }
            ServerPlayer other = server.m_6846_().m_11259_(candidate.playerId());
            if (other == null || other.m_5833_() || !other.m_6084_() || other.m_9236_() != player.m_9236_()) {
                continue;
            }
            Vec3 target = other.m_146892_().m_82546_(eye);
            double distance = target.m_82553_();
            if (distance > range || distance < 0.01) {
                continue;
            }
            double dot = view.m_82526_(target.m_82490_(1.0 / distance));
            if (dot < 0.82 || !player.m_142582_(other)) {
                continue;
            }
            double score = distance + (1.0 - dot) * 10.0;
            if (score < bestScore) {
                bestScore = score;
                best = other;
            }
        }
        return best;
    }

    /**
     * Drops stealth entries that expired or whose scout is no longer a living, connected scout
     * participant. Particles mark each end where the scout is online, and viewers are resynced if
     * anything ended.
     */
    private void tickScoutStealth(MinecraftServer server, MatchSession session, long time) {
        boolean changed = false;
        // A copy of the keys is iterated because entries are removed inside the loop.
        for (UUID playerId : List.copyOf(scoutStealthUntil.keySet())) {
            ServerPlayer scout = server.m_6846_().m_11259_(playerId);
            MatchMember member = session.member(playerId).orElse(null);
            long until = scoutStealthUntil.getOrDefault(playerId, 0L);
            if (until > time
                    && scout != null
                    && member != null
                    && member.role() == MatchRole.PARTICIPANT
                    && member.connected()
                    && member.team().playable()
                    && scout.m_6084_()
                    && !scout.m_5833_()
                    && "scout".equals(selectedClassId(server, playerId))) {
                continue;
            }
            scoutStealthUntil.remove(playerId);
            changed = true;
            if (scout != null && until > 0L) {
                scout.m_284548_().m_8767_(
                        ParticleTypes.f_123759_,
                        scout.m_20185_(),
                        scout.m_20186_() + 0.9,
                        scout.m_20189_(),
                        10,
                        0.25,
                        0.4,
                        0.25,
                        0.02
                );
            }
        }
        if (changed) {
            syncScoutStealth(server, session, time);
        }
    }

    /**
     * Stealthed while the stored expiry lies ahead of the player's level time.
     */
    private boolean isScoutStealthed(ServerPlayer player) {
        return player != null && scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) > player.m_284548_().m_46467_();
    }

    /**
     * Ends stealth if present, with effects and an optional message; a blank message ends it
     * silently. If the player was not stealthed, nothing happens.
     */
    private void breakScoutStealth(ServerPlayer player, String message) {
        if (player == null || scoutStealthUntil.remove(player.m_20148_()) == null) {
            return;
        }
        player.m_284548_().m_8767_(
                ParticleTypes.f_123759_,
                player.m_20185_(),
                player.m_20186_() + 0.9,
                player.m_20189_(),
                14,
                0.3,
                0.45,
                0.3,
                0.025
        );
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.45F, 0.75F);
        if (message != null && !message.isBlank()) {
            PlayerNotificationService.actionBar(player, "convoy_scout_stealth_break", 40, 45, message);
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        if (server != null && session != null) {
            syncScoutStealth(server, session, player.m_284548_().m_46467_());
        }
    }

    /**
     * Ends every stealth and sends each previously synced viewer an empty list.
     */
    private void clearScoutStealth(MinecraftServer server) {
        scoutStealthUntil.clear();
        for (UUID viewerId : List.copyOf(lastScoutStealthPayload.keySet())) {
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
            if (viewer != null) {
                FenvanexZeroNetwork.sendConvoyScoutStealth(viewer, List.of(), List.of());
            }
        }
        lastScoutStealthPayload.clear();
    }

    /**
     * For every connected viewer, works out which stealthed scouts to hide and which to show as a
     * ghost using ConvoyScoutStealthRules, and sends only when the result changed. Viewers who are
     * not living participants get empty sets.
     */
    private void syncScoutStealth(MinecraftServer server, MatchSession session, long time) {
        if (server == null || session == null) {
            return;
        }
        for (MatchMember viewerMember : session.roster()) {
            if (!viewerMember.connected()) {
                continue;
            }
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerMember.playerId());
            if (viewer == null) {
                continue;
            }
            Set<UUID> hidden = new HashSet<>();
            Set<UUID> ghost = new HashSet<>();
            boolean viewerParticipant = viewerMember.role() == MatchRole.PARTICIPANT
                    && viewerMember.team().playable()
                    && viewer.m_6084_()
                    && !viewer.m_5833_();
            if (viewerParticipant) {
                for (Map.Entry<UUID, Long> entry : scoutStealthUntil.entrySet()) {
                    MatchMember targetMember = session.member(entry.getKey()).orElse(null);
                    ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
                    boolean targetParticipant = targetMember != null
                            && target != null
                            && targetMember.role() == MatchRole.PARTICIPANT
                            && targetMember.connected()
                            && targetMember.team().playable()
                            && target.m_6084_()
                            && !target.m_5833_();
                    boolean samePlayer = entry.getKey().equals(viewer.m_20148_());
                    boolean sameTeam = targetMember != null && targetMember.team() == viewerMember.team();
                    // A reveal for the viewer's team is passed to the rules as one of the inputs.
                    boolean revealedToViewer = revealUntil.getOrDefault(new RevealKey(viewerMember.team(), entry.getKey()), 0L) > time;
                    ConvoyScoutStealthRules.ViewerState state = ConvoyScoutStealthRules.viewerState(
                            entry.getValue() > time,
                            viewerParticipant,
                            targetParticipant,
                            samePlayer,
                            sameTeam,
                            revealedToViewer
                    );
                    if (state == ConvoyScoutStealthRules.ViewerState.HIDDEN) {
                        hidden.add(entry.getKey());
                    } else if (state == ConvoyScoutStealthRules.ViewerState.GHOST) {
                        ghost.add(entry.getKey());
                    }
                }
            }
            ScoutStealthPayload desired = new ScoutStealthPayload(Set.copyOf(hidden), Set.copyOf(ghost));
            ScoutStealthPayload previous = lastScoutStealthPayload.get(viewer.m_20148_());
            if (desired.equals(previous)) {
                continue;
            }
            // Sorting by string form gives the packet a stable order.
            List<UUID> orderedHidden = hidden.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            List<UUID> orderedGhost = ghost.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            FenvanexZeroNetwork.sendConvoyScoutStealth(viewer, orderedHidden, orderedGhost);
            lastScoutStealthPayload.put(viewer.m_20148_(), desired);
        }
    }

    /**
     * Drops disguises of players who are no longer living saboteur participants. If the copied
     * player has left the server, the disguise is broken without lockout or reveal.
     */
    private void tickDisguises(MinecraftServer server, MatchSession session, long time) {
        for (UUID playerId : List.copyOf(disguises.keySet())) {
            ServerPlayer saboteur = server.m_6846_().m_11259_(playerId);
            MatchMember member = session.member(playerId).orElse(null);
            if (saboteur == null || member == null || member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable() || !saboteur.m_6084_() || saboteur.m_5833_() || !"saboteur".equals(selectedClassId(server, playerId))) {
                if (saboteur != null) {
                    clearDisguise(saboteur, false);
                } else {
                    if (disguises.remove(playerId) != null) {
                        markDisguiseChanged();
                    }
                }
                continue;
            }
            DisguiseSnapshot snapshot = disguises.get(playerId);
            if (snapshot != null && server.m_6846_().m_11259_(snapshot.sourceId()) == null) {
                breakDisguise(saboteur, "§cИгрок, чей облик был украден, покинул сервер", false, null, 0);
                continue;
            }
        }
    }

    /**
     * Every 10 ticks, cleaners react to hidden enemies. A cleaner with line of sight within
     * CLEANER_PASSIVE_RADIUS of a disguised enemy saboteur only gets a hint. One near a stealthed
     * enemy scout reveals it to the cleaner's team for 60 ticks and counts a detection. Only the
     * first qualifying cleaner acts for each target.
     */
    private void passiveCleanerDetection(MinecraftServer server, MatchSession session, long time) {
        for (UUID saboteurId : List.copyOf(disguises.keySet())) {
            ServerPlayer saboteur = server.m_6846_().m_11259_(saboteurId);
            MatchMember targetMember = session.member(saboteurId).orElse(null);
            if (saboteur == null || targetMember == null || !targetMember.team().playable()) {
                continue;
            }
            for (MatchMember candidate : session.roster()) {
                if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() == targetMember.team() || !candidate.connected() || !"cleaner".equals(selectedClassId(server, candidate.playerId()))) {
                    continue;
                }
                ServerPlayer cleaner = server.m_6846_().m_11259_(candidate.playerId());
                if (cleaner == null || !cleaner.m_6084_() || cleaner.m_5833_() || cleaner.m_284548_() != saboteur.m_284548_() || cleaner.m_20270_(saboteur) > ConvoyAbilityRules.CLEANER_PASSIVE_RADIUS || !cleaner.m_142582_(saboteur)) {
                    continue;
                }
                PlayerNotificationService.actionBar(cleaner, "convoy_cleaner_passive", 20, 35, "§6Сканер фиксирует подозрительную сигнатуру рядом §8• §7нажмите V");
                break;
            }
        }
        for (UUID scoutId : List.copyOf(scoutStealthUntil.keySet())) {
            ServerPlayer scout = server.m_6846_().m_11259_(scoutId);
            MatchMember targetMember = session.member(scoutId).orElse(null);
            if (scout == null || targetMember == null || !targetMember.team().playable() || !isScoutStealthed(scout)) {
                continue;
            }
            for (MatchMember candidate : session.roster()) {
                if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() == targetMember.team() || !candidate.connected() || !"cleaner".equals(selectedClassId(server, candidate.playerId()))) {
                    continue;
                }
                ServerPlayer cleaner = server.m_6846_().m_11259_(candidate.playerId());
                if (cleaner == null || !cleaner.m_6084_() || cleaner.m_5833_() || cleaner.m_284548_() != scout.m_284548_() || cleaner.m_20270_(scout) > ConvoyAbilityRules.CLEANER_PASSIVE_RADIUS || !cleaner.m_142582_(scout)) {
                    continue;
                }
                revealTarget(server, session, candidate.team(), scout, time + 60L, false);
                ConvoyClassManager.get().recordDetection(cleaner, 1, 0, 0);
                PlayerNotificationService.actionBar(cleaner, "convoy_cleaner_passive_scout", 40, 45, "§6Скрытая цель обнаружена");
                break;
            }
        }
    }

    /**
     * Ends a disguise and optionally locks out a new one. It then reveals the saboteur to
     * revealTeam, or, when that is missing or not playable, to the team opposite the saboteur's. A
     * reveal time of zero skips the reveal.
     */
    private void breakDisguise(ServerPlayer player, String message, boolean applyLockout, MatchTeam revealTeam, int revealTicks) {
        if (player == null || !isDisguised(player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        clearDisguise(player, false);
        long time = player.m_284548_().m_46467_();
        if (applyLockout) {
            long until = time + ConvoyAbilityRules.SABOTEUR_DISGUISE_BREAK_LOCKOUT_TICKS;
            // The lockout is merged with max into both the reveal block and the disguise cooldown.
            revealBlockedUntil.merge(player.m_20148_(), until, Math::max);
            cooldownUntil.merge(key(player.m_20148_(), "saboteur_disguise"), until, Math::max);
        }
        MatchTeam viewers = revealTeam;
        if ((viewers == null || !viewers.playable()) && member != null && member.team().playable()) {
            // A RED saboteur is revealed to BLUE; any other playable team is revealed to RED.
            viewers = member.team() == MatchTeam.RED ? MatchTeam.BLUE : MatchTeam.RED;
        }
        if (server != null && session != null && viewers != null && viewers.playable() && revealTicks > 0) {
            revealTarget(server, session, viewers, player, time + revealTicks, false);
        }
        PlayerNotificationService.actionBar(player, "convoy_saboteur_exposed", 40, 55, message);
    }

    /**
     * Removes a disguise with particles and an immediate resync; the voluntary flag only adds a
     * notice.
     */
    private void clearDisguise(ServerPlayer player, boolean voluntary) {
        if (player != null && disguises.remove(player.m_20148_()) != null) {
            markDisguiseChanged();
            player.m_284548_().m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 0.9, player.m_20189_(), 12, 0.3, 0.45, 0.3, 0.02);
            MinecraftServer server = player.m_20194_();
            MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
            if (server != null && session != null) {
                syncDisguises(server, session);
            }
            if (voluntary) {
                PlayerNotificationService.actionBar(player, "convoy_saboteur_disguise_clear", 40, 40, "§7Украденный облик сброшен");
            }
        }
    }

    /**
     * Clears every disguise and resyncs when a session exists.
     */
    private void clearDisguises(MinecraftServer server) {
        if (disguises.isEmpty()) {
            return;
        }
        disguises.clear();
        markDisguiseChanged();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session != null) {
            syncDisguises(server, session);
        }
    }

    private boolean isDisguised(ServerPlayer player) {
        return player != null && disguises.containsKey(player.m_20148_());
    }

    /**
     * Each call marks every viewer's cached revision as stale. On reaching Long.MAX_VALUE it
     * restarts at 1 and forgets all cached revisions, so no viewer keeps a matching old value.
     */
    private void markDisguiseChanged() {
        this.disguiseRevision++;
        if (this.disguiseRevision == Long.MAX_VALUE) {
            this.disguiseRevision = 1L;
            this.lastDisguiseRevision.clear();
        }
    }

    /**
     * Sends the disguise list to each viewer whose cached revision is stale. Participants on
     * playable teams get only the disguises of connected enemy saboteurs; everyone else gets an
     * empty list.
     */
    private void syncDisguises(MinecraftServer server, MatchSession session) {
        if (session == null) return;
        for (MatchMember viewerMember : session.roster()) {
            if (!viewerMember.connected()) continue;
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerMember.playerId());
            if (viewer == null || this.lastDisguiseRevision.getOrDefault(viewerMember.playerId(), Long.MIN_VALUE) == this.disguiseRevision)
                continue;
            List<ConvoyDisguisePacket.Entry> entries = new ArrayList<>();
            if (viewerMember.role() == MatchRole.PARTICIPANT && viewerMember.team().playable()) {
                for (Map.Entry<UUID, DisguiseSnapshot> entry : this.disguises.entrySet()) {
                    MatchMember saboteurMember = session.member(entry.getKey()).orElse(null);
                    if (saboteurMember != null && saboteurMember.role() == MatchRole.PARTICIPANT && saboteurMember.connected()
                            && saboteurMember.team().playable() && saboteurMember.team() != viewerMember.team()) {
                        entries.add(entry.getValue().toPacket(entry.getKey()));
                    }
                }
            }
            entries.sort(Comparator.comparing(entry -> entry.targetId().toString()));
            FenvanexZeroNetwork.sendConvoyDisguises(viewer, entries);
            this.lastDisguiseRevision.put(viewerMember.playerId(), this.disguiseRevision);
        }
    }

    /**
     * Reveals a target to a viewing team until the given tick, extending but never shortening
     * existing reveals. It also blocks the target from stealing a disguise until then, and resyncs
     * reveal and stealth views at once.
     */
    private void revealTarget(MinecraftServer server, MatchSession session, MatchTeam viewerTeam, ServerPlayer target,
                              long until, boolean breakDisguise) {
        if (target == null || viewerTeam == null || !viewerTeam.playable()) return;
        if (breakDisguise) clearDisguise(target, false);
        RevealKey key = new RevealKey(viewerTeam, target.m_20148_());
        this.revealUntil.merge(key, until, Math::max);
        this.revealBlockedUntil.merge(target.m_20148_(), until, Math::max);
        long time = server.m_129783_().m_46467_();
        syncReveals(server, session, time);
        syncScoutStealth(server, session, time);
    }

    /**
     * Removes reveals and blocks whose tick has been reached.
     */
    private void cleanupReveals(long time) {
        this.revealUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        this.revealBlockedUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
    }

    /**
     * Removes every team's reveal of one target together with its block.
     */
    private void removeRevealsForTarget(UUID targetId) {
        this.revealUntil.keySet().removeIf(key -> key.targetId().equals(targetId));
        this.revealBlockedUntil.remove(targetId);
    }

    /**
     * Clears all reveals and sends empty reveal and disguise lists to every viewer synced before,
     * then forgets both caches.
     */
    private void clearReveals(MinecraftServer server) {
        this.revealUntil.clear();
        this.revealBlockedUntil.clear();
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

    /**
     * Sends each connected viewer the ids revealed to them, only when the set changed. The set
     * holds active team reveals plus enemies inside the viewer's own sniper scope.
     */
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
                desired.addAll(sniperScopeTargets(server, session, member, viewer, time));
            }
            Set<UUID> previous = this.lastRevealPayload.get(member.playerId());
            if (previous != null && previous.equals(desired)) continue;
            List<UUID> ordered = desired.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            FenvanexZeroNetwork.sendConvoyReveals(viewer, ordered);
            this.lastRevealPayload.put(member.playerId(), Set.copyOf(desired));
        }
    }

    /**
     * Enemies inside the scope of a sniper who is in active observation and aiming with the rifle.
     * ConvoyAbilityRules decides the cone from distance and alignment.
     */
    private Set<UUID> sniperScopeTargets(MinecraftServer server, MatchSession session, MatchMember viewerMember, ServerPlayer viewer, long time) {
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
            if (distance < 0.01D) continue;
            double dot = view.m_82526_(delta.m_82490_(1.0D / distance));
            if (ConvoyAbilityRules.sniperScopeContains(distance, dot)) {
                targets.add(enemy.m_20148_());
            }
        }
        return targets;
    }

    /**
     * Sends each connected member a fresh HUD snapshot with no feedback text.
     */
    private void syncAbilityHud(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            FenvanexZeroNetwork.sendConvoyAbilityState(
                    player, abilitySnapshot(player, session, member, time), "", true);
        }
    }

    /**
     * Sends one player the HUD with a result text; without a session or membership, the snapshot
     * is the hidden one.
     */
    private void sendAbilityState(ServerPlayer player, String feedback, boolean success) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null || player == null ? null : session.member(player.m_20148_()).orElse(null);
        ConvoyAbilityHudSnapshot snapshot = server == null || session == null || member == null
                ? ConvoyAbilityHudSnapshot.hidden()
                : abilitySnapshot(player, session, member, player.m_284548_().m_46467_());
        if (player != null) FenvanexZeroNetwork.sendConvoyAbilityState(player, snapshot, feedback, success);
    }

    /**
     * Builds one member's HUD: translation keys, cooldowns, a class-specific resource bar and
     * charge bar, whether each action is available, and a state key. Both bars are generic pairs
     * whose meaning depends on the class.
     */
    private ConvoyAbilityHudSnapshot abilitySnapshot(ServerPlayer player, MatchSession session, MatchMember member, long time) {
        if (!supports(session) || member.role() != MatchRole.PARTICIPANT) return ConvoyAbilityHudSnapshot.hidden();
        String classId = selectedClassId(player.m_20194_(), player.m_20148_());
        if (classId.isBlank()) return ConvoyAbilityHudSnapshot.hidden();
        boolean active = session.phase() == MatchPhase.ACTIVE && player.m_6084_() && !player.m_5833_();
        String primaryKey = "hud.lozariszero.ability." + classId + ".primary";
        // Snipers have no alternate action, so that key is blank.
        String alternateKey = "sniper".equals(classId) ? "" : "hud.lozariszero.ability." + classId + ".alternate";
        String primaryCooldownKey = primaryCooldownKey(classId);
        String alternateCooldownKey = alternateCooldownKey(classId);
        int primaryTotal = primaryCooldownTotal(classId);
        int alternateTotal = alternateCooldownTotal(classId);
        int primaryRemaining = primaryCooldownKey.isBlank() ? 0 : safeTicks(cooldownRemaining(player, primaryCooldownKey, time));
        int alternateRemaining = alternateCooldownKey.isBlank() ? 0 : safeTicks(cooldownRemaining(player, alternateCooldownKey, time));
        // Heal and revive share a cooldown key. A remaining time longer than the heal cooldown
        // must come from a revive, so the total switches to the revive cooldown.
        if ("medic".equals(classId) && primaryRemaining > ConvoyAbilityRules.MEDIC_HEAL_COOLDOWN_TICKS) primaryTotal = ConvoyAbilityRules.MEDIC_REVIVE_COOLDOWN_TICKS;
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
                resourceMaximum = ConvoyAbilityRules.SNIPER_FOCUS_MAX;
                chargeCurrent = safeTicks(Math.max(0L,
                        this.sniperObservationUntil.getOrDefault(player.m_20148_(), 0L) - time));
                chargeMaximum = ConvoyAbilityRules.SNIPER_OBSERVATION_TICKS;
            }
            case "gunner" -> {
                resourceCurrent = this.gunnerStability.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = ConvoyAbilityRules.GUNNER_STABILITY_MAX;
                // The gunner's charge bar encodes state: 2 while suppressing, 1 while braced, 0
                // otherwise.
                chargeCurrent = this.gunnerSuppressionUntil.getOrDefault(player.m_20148_(), 0L) > time
                        ? 2 : this.gunnerBraced.contains(player.m_20148_()) ? 1 : 0;
                chargeMaximum = 2;
            }
            case "cleaner" -> {
                long resultRemaining = Math.max(0L,
                        this.cleanerScanResultUntil.getOrDefault(player.m_20148_(), 0L) - time);
                if (resultRemaining > 0L) {
                    resourceCurrent = this.cleanerLastSaboteurs.getOrDefault(player.m_20148_(), 0);
                    // The cleaner's maximum slot carries charges plus cleansed devices, not a real
                    // maximum.
                    resourceMaximum = this.cleanerLastCharges.getOrDefault(player.m_20148_(), 0)
                            + this.cleanerLastDevices.getOrDefault(player.m_20148_(), 0);
                    chargeCurrent = safeTicks(resultRemaining);
                    chargeMaximum = ConvoyAbilityRules.CLEANER_SCAN_RESULT_TICKS;
                }
            }
            case "mechanic" -> {
                // Building the HUD also creates a missing parts entry at the maximum.
                resourceCurrent = this.engineerParts.computeIfAbsent(player.m_20148_(), key -> ConvoyAbilityRules.ENGINEER_PARTS_MAX);
                resourceMaximum = ConvoyAbilityRules.ENGINEER_PARTS_MAX;
                chargeCurrent = this.engineerStructures.getOrDefault(player.m_20148_(), List.of()).size();
                chargeMaximum = ConvoyAbilityRules.ENGINEER_MAX_STRUCTURES;
            }
            case "demolitionist" -> {
                chargeCurrent = this.charges.getOrDefault(player.m_20148_(), List.of()).size();
                chargeMaximum = ConvoyAbilityRules.DEMOLITION_MAX_CHARGES;
                demolitionPlacementValid = canPlaceDemolitionCharge(player, session, member);
                // Demolition type shown as 1 for blast and 2 for breach.
                resourceCurrent = this.demolitionChargeType.getOrDefault(player.m_20148_(), DemolitionChargeType.BLAST)
                        == DemolitionChargeType.BREACH ? 2 : 1;
                resourceMaximum = 2;
            }
            case "medic" -> {
                resourceCurrent = this.medicCharge.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = ConvoyAbilityRules.MEDIC_MAX_CHARGE;
                medicTarget = aimedAlly(player.m_20194_(), session, member, player, 7.0);
                if (medicTarget != null) {
                    chargeCurrent = ConvoySpecialistHudRules.healthPercent(
                            medicTarget.m_21223_(), medicTarget.m_21233_());
                    chargeMaximum = 100;
                } else {
                    medicDownedTarget = nearestDownedAlly(player, session, member, ConvoyAbilityRules.MEDIC_REVIVE_RANGE, time);
                    if (medicDownedTarget != null) {
                        chargeCurrent = safeTicks(Math.max(0L, medicDownedTarget.expiresAt() - time));
                        // A sentinel maximum tells the client that the bar shows a downed ally's
                        // remaining window, not health.
                        chargeMaximum = ConvoyAbilityRules.MEDIC_DOWNED_HUD_SENTINEL;
                    }
                }
            }
            case "saboteur" -> {
                resourceCurrent = isDisguised(player) ? 1 : 0;
                resourceMaximum = 1;
                saboteurHackTarget = saboteurHackTargetKind(player, session, member);
                // Hack target kind, 0 to 3, from saboteurHackTargetKind.
                chargeCurrent = saboteurHackTarget;
                chargeMaximum = 3;
            }
            case "scout" -> {
                resourceCurrent = this.scoutMomentum.getOrDefault(player.m_20148_(), 0);
                resourceMaximum = ConvoyAbilityRules.SCOUT_MOMENTUM_MAX;
                int adrenalineRemaining = safeTicks(Math.max(0L, this.scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) - time));
                int stealthRemaining = safeTicks(Math.max(0L, this.scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) - time));
                chargeCurrent = Math.max(adrenalineRemaining, stealthRemaining);
                // The bar shows whichever scout window is longer, scaled to the stealth length
                // while stealth is active.
                chargeMaximum = stealthRemaining > 0 ? ConvoyAbilityRules.SCOUT_STEALTH_TICKS : ConvoyAbilityRules.SCOUT_ADRENALINE_TICKS;
            }
            case "assault" -> {
                resourceCurrent = safeTicks(Math.max(0L, this.assaultPushUntil.getOrDefault(player.m_20148_(), 0L) - time));
                resourceMaximum = ConvoyAbilityRules.ASSAULT_PUSH_TICKS;
                chargeCurrent = nearbyLivingAllies(player.m_20194_(), session, member, player);
                chargeMaximum = livingTeamSize(player.m_20194_(), session, member);
            }
        }
        // Every listed class has a primary; unknown ids do not.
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
        // Only gunner, scout and sniper need a resource to show ready; the other classes always
        // count as ready.
        boolean resourceReady = switch (classId) {
            case "gunner" -> activeState || resourceCurrent >= ConvoyAbilityRules.GUNNER_BRACE_MIN_STABILITY;
            case "scout" -> activeState || resourceCurrent >= SCOUT_ADRENALINE_COST;
            case "sniper" -> activeState || resourceCurrent >= ConvoyAbilityRules.SNIPER_FOCUS_MAX;
            default -> true;
        };
        // Defaults, which the class-specific overrides below replace.
        boolean primaryAvailable = active && primaryImplemented && resourceReady && primaryRemaining <= 0;
        boolean alternateAvailable = active && alternateImplemented;
        switch (classId) {
            case "scout" -> {
                primaryAvailable = active
                        && this.scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) <= time
                        && resourceCurrent >= SCOUT_ADRENALINE_COST
                        && primaryRemaining <= 0;
                alternateAvailable = active
                        && this.scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) <= time
                        && resourceCurrent >= ConvoyAbilityRules.SCOUT_STEALTH_COST
                        && alternateRemaining <= 0;
            }
            case "assault" -> alternateAvailable = active && alternateRemaining <= 0;
            case "gunner" -> alternateAvailable = active && this.gunnerBraced.contains(player.m_20148_())
                    && resourceCurrent >= ConvoyAbilityRules.GUNNER_SECTOR_COST && alternateRemaining <= 0;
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
                        ConvoyAbilityRules.MEDIC_REVIVE_COST);
                alternateAvailable = ConvoySpecialistHudRules.medicPulseAvailable(
                        active, resourceCurrent, ConvoyAbilityRules.MEDIC_MAX_CHARGE);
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
        // State priority: waiting when not active, then an active effect, then primary cooldown,
        // then charging, then ready.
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

    /**
     * True for a living participant of an ACTIVE Convoy match in a gameplay phase without a
     * technical pause.
     */
    private boolean abilityParticipant(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        MatchSession session = server == null
                ? null
                : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null || player == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        return supports(session) && session.phase() == MatchPhase.ACTIVE
                && member != null && member.role() == MatchRole.PARTICIPANT
                && player.m_6084_() && !player.m_5833_()
                && abilityGameplayPhase(server, session)
                && !ConvoyManager.get().technicalPauseActive(server, session);
    }

    /**
     * Abilities run only when the convoy state belongs to this session and is ACTIVE,
     * CHECKPOINT_PAUSE or OVERTIME. A state from another match counts as ERROR.
     */
    private boolean abilityGameplayPhase(
            MinecraftServer server, MatchSession session) {
        if (server == null || session == null) return false;
        ConvoyPhase phase = ConvoySavedData.get(server).state()
                .filter(value -> value.matchId().equals(session.id()))
                .map(ConvoyState::phase)
                .orElse(ConvoyPhase.ERROR);
        return phase == ConvoyPhase.ACTIVE
                || phase == ConvoyPhase.CHECKPOINT_PAUSE
                || phase == ConvoyPhase.OVERTIME;
    }

    /**
     * HUD preview of placeCharge's checks: the limit, an aimed block within 6, spacing and spawn
     * protection, without the class context check.
     */
    private boolean canPlaceDemolitionCharge(
            ServerPlayer player, MatchSession session, MatchMember member) {
        if (player == null || session == null || member == null) return false;
        List<PlacedCharge> owned = charges.getOrDefault(
                player.m_20148_(), List.of());
        if (owned.size() >= 2) return false;
        HitResult hit = player.m_19907_(6D, 1F, false);
        if (!(hit instanceof BlockHitResult block)
                || hit.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockPos position = block.m_82425_().m_121945_(block.m_82434_());
        Vec3 center = Vec3.m_82512_(position);
        if (owned.stream().anyMatch(charge ->
                charge.dimension().equals(dimension(player))
                        && Vec3.m_82512_(charge.position()).m_82554_(center)
                        < 1.5D)) {
            return false;
        }
        return !nearProtectedSpawn(player.m_20194_(), session, player, center);
    }

    /**
     * Hack target kind for the HUD: 3 for an enemy structure within 5.5 blocks, otherwise
     * ConvoySpecialistHudRules maps charge and train availability.
     */
    private int saboteurHackTargetKind(
            ServerPlayer player, MatchSession session, MatchMember member) {
        if (player == null || session == null || member == null) return 0;
        boolean hostileStructure = nearestHackableEnemyStructure(
                player, member.team(), 5.5D) != null;
        boolean hostileCharge = nearestEnemyCharge(
                player, member.team(), 8D) != null;
        ConvoyState state = ConvoySavedData.get(player.m_20194_()).state()
                .orElse(null);
        boolean convoyHardware = state != null
                && state.phase() == ConvoyPhase.ACTIVE
                && state.hasObject()
                && nearObject(player, state);
        // Enemy structures take priority over charges and convoy hardware.
        if (hostileStructure) return 3;
        // The rules class decides how a charge and train hardware rank when both are present.
        return ConvoySpecialistHudRules.saboteurHackTargetKind(
                hostileCharge, convoyHardware);
    }

    /**
     * Clears stored scan counts once their display time has passed.
     */
    private void cleanupCleanerScanResults(long time) {
        for (UUID playerId : List.copyOf(cleanerScanResultUntil.keySet())) {
            if (cleanerScanResultUntil.getOrDefault(playerId, 0L) <= time) {
                clearCleanerScanResult(playerId);
            }
        }
    }

    private void clearCleanerScanResult(UUID playerId) {
        cleanerLastSaboteurs.remove(playerId);
        cleanerLastCharges.remove(playerId);
        cleanerLastDevices.remove(playerId);
        cleanerScanResultUntil.remove(playerId);
    }

    private void clearCleanerScanResults() {
        cleanerLastSaboteurs.clear();
        cleanerLastCharges.clear();
        cleanerLastDevices.clear();
        cleanerScanResultUntil.clear();
    }

    /**
     * Cooldown key shown as the primary on the HUD. Demolitionists have none, so their primary
     * never shows a cooldown.
     */
    private String primaryCooldownKey(String classId) {
        return switch (classId) {
            case "scout" -> "scout_adrenaline";
            case "assault" -> "assault_push";
            case "gunner" -> "gunner_toggle";
            case "mechanic" -> "mechanic";
            case "medic" -> "medic_heal";
            case "cleaner" -> "cleaner_scan";
            case "saboteur" -> "saboteur_disguise";
            case "sniper" -> "sniper_observation";
            default -> "";
        };
    }

    /**
     * Alternate cooldown keys; classes not listed have no alternate cooldown.
     */
    private String alternateCooldownKey(String classId) {
        return switch (classId) {
            case "scout" -> "scout_stealth";
            case "assault" -> "assault_flash";
            case "cleaner" -> "cleaner_focus";
            case "gunner" -> "gunner_suppression";
            case "saboteur" -> "saboteur_hack";
            default -> "";
        };
    }

    /**
     * Full primary cooldown lengths for the HUD progress bar.
     */
    private int primaryCooldownTotal(String classId) {
        return switch (classId) {
            case "scout" -> ConvoyAbilityRules.SCOUT_ADRENALINE_COOLDOWN_TICKS;
            case "assault" -> ConvoyAbilityRules.ASSAULT_PUSH_COOLDOWN_TICKS;
            case "gunner" -> ConvoyAbilityRules.GUNNER_TOGGLE_COOLDOWN_TICKS;
            case "mechanic" -> ConvoyAbilityRules.MECHANIC_COOLDOWN_TICKS;
            case "medic" -> ConvoyAbilityRules.MEDIC_HEAL_COOLDOWN_TICKS;
            case "cleaner" -> ConvoyAbilityRules.CLEANER_SCAN_COOLDOWN_TICKS;
            case "saboteur" -> ConvoyAbilityRules.SABOTEUR_DISGUISE_COOLDOWN_TICKS;
            case "sniper" -> ConvoyAbilityRules.SNIPER_OBSERVATION_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    /**
     * Full alternate cooldown lengths for the HUD progress bar.
     */
    private int alternateCooldownTotal(String classId) {
        return switch (classId) {
            case "scout" -> ConvoyAbilityRules.SCOUT_STEALTH_COOLDOWN_TICKS;
            case "assault" -> ConvoyAbilityRules.ASSAULT_FLASH_COOLDOWN_TICKS;
            case "cleaner" -> ConvoyAbilityRules.CLEANER_FOCUSED_COOLDOWN_TICKS;
            case "gunner" -> ConvoyAbilityRules.GUNNER_SECTOR_COOLDOWN_TICKS;
            case "saboteur" -> ConvoyAbilityRules.SABOTEUR_HACK_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    /**
     * Clamps a tick count into 0..Integer.MAX_VALUE for int fields.
     */
    private int safeTicks(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Nearest charge of another team in the player's dimension within radius of the feet; on equal
     * distances the later one wins.
     */
    private PlacedCharge nearestEnemyCharge(
            ServerPlayer player, MatchTeam team, double radius) {
        PlacedCharge best = null;
        double bestDistance = radius;
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                if (charge.team() == team
                        || !charge.dimension().equals(dimension(player))) {
                    continue;
                }
                double distance = player.m_20182_().m_82554_(
                        Vec3.m_82512_(charge.position()));
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = charge;
                }
            }
        }
        return best;
    }

    /**
     * Null charges have no owner, which removeCharge then ignores.
     */
    private UUID chargeOwner(PlacedCharge charge) {
        return charge == null ? null : charge.ownerId();
    }

    /**
     * Removes one charge and drops its owner's list once it is empty.
     */
    private void removeCharge(UUID ownerId, PlacedCharge charge) {
        if (ownerId == null || charge == null) return;
        List<PlacedCharge> owned = charges.get(ownerId);
        if (owned == null) return;
        owned.remove(charge);
        if (owned.isEmpty()) charges.remove(ownerId);
    }

    /**
     * True when any participant in the player's level has a PROTECTED spawn state and stands
     * within 8 blocks of center. Teammates and enemies both count.
     */
    private boolean nearProtectedSpawn(
            MinecraftServer server, MatchSession session,
            ServerPlayer player, Vec3 center) {
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            ServerPlayer participant = server.m_6846_().m_11259_(
                    member.playerId());
            if (participant == null
                    || participant.m_9236_() != player.m_9236_()) continue;
            SpawnLifeState life = SpawnManager.get().state(
                    server, participant.m_20148_())
                    .map(value -> value.state()).orElse(SpawnLifeState.ALIVE);
            if (life == SpawnLifeState.PROTECTED
                    && participant.m_20182_().m_82554_(center) < 8D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates an ability use, in order: server, a Convoy session in ACTIVE phase, participant
     * membership, alive and not spectating, gameplay phase, no technical pause, and the required
     * class.
     */
    private AbilityContext context(
            ServerPlayer player, String requiredClass) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return AbilityContext.failure("Сервер недоступен");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null
                : session.member(player.m_20148_()).orElse(null);
        if (!supports(session)
                || session.phase() != MatchPhase.ACTIVE
                || member == null
                || member.role() != MatchRole.PARTICIPANT
                || player.m_5833_()
                || !player.m_6084_()
                || !abilityGameplayPhase(server, session)) {
            return AbilityContext.failure(
                    "Способность доступна только живому участнику активного Convoy");
        }
        if (ConvoyManager.get().technicalPauseActive(server, session)) {
            return AbilityContext.failure(
                    "Convoy находится на технической паузе");
        }
        String selected = selectedClassId(server, player.m_20148_());
        if (!requiredClass.equals(selected)) {
            return AbilityContext.failure(
                    "Этот инструмент принадлежит другой роли");
        }
        return new AbilityContext(server, session, member, "");
    }

    /**
     * Selected class id, or blank when none is selected.
     */
    private String selectedClassId(MinecraftServer server, UUID playerId) {
        return ConvoyClassManager.get().selected(server, playerId)
                .map(ConvoyClassDefinition::id).orElse("");
    }

    /**
     * The old modifier is removed first so a repeated pulse can add it again under the same id.
     * The modifier adds 1 knockback resistance.
     */
    private void applyProtection(ServerPlayer target, long until) {
        AttributeInstance knockback = target.m_21051_(
                Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
            knockback.m_22118_(new AttributeModifier(
                    MEDIC_KNOCKBACK_MODIFIER_ID,
                    "FenvanexZERO Medic pulse", 1D,
                    AttributeModifier.Operation.ADDITION));
        }
        protectedUntil.put(target.m_20148_(), until);
    }

    /**
     * Removes expired protection and strips the modifier if the player is online.
     */
    private void cleanupProtection(MinecraftServer server, long time) {
        Iterator<Map.Entry<UUID, Long>> iterator =
                protectedUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (time < entry.getValue()) continue;
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            if (target != null) {
                AttributeInstance knockback = target.m_21051_(
                        Attributes.f_22278_);
                if (knockback != null) {
                    knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
                }
            }
            iterator.remove();
        }
    }

    /**
     * Drops protection at once, whether or not it has expired.
     */
    private void removeProtection(MinecraftServer server, UUID playerId) {
        protectedUntil.remove(playerId);
        ServerPlayer target = server.m_6846_().m_11259_(playerId);
        if (target == null) return;
        AttributeInstance knockback = target.m_21051_(
                Attributes.f_22278_);
        if (knockback != null) knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
    }

    /**
     * Every 10 ticks, draws each charge whose chunk is loaded.
     */
    private void renderCharges(MinecraftServer server) {
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                ServerLevel level = level(server, charge.dimension());
                if (level == null || !level.m_46805_(charge.position())) continue;
                Vec3 center = Vec3.m_82512_(charge.position());
                level.m_8767_(
                        charge.type() == DemolitionChargeType.BREACH
                                ? ParticleTypes.f_123797_ : ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_, center.f_82481_, 1,
                        0.08D, 0.08D, 0.08D, 0.005D);
                level.m_8767_(
                        ParticleTypes.f_123762_, center.f_82479_, center.f_82480_ + 0.1D,
                        center.f_82481_, 1, 0.04D, 0.04D, 0.04D, 0D);
            }
        }
    }

    /**
     * Removes every charge with a puff of particles at each.
     */
    private void clearCharges(MinecraftServer server) {
        if (charges.isEmpty()) return;
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                markChargeRemoved(server, charge);
            }
        }
        charges.clear();
    }

    private void clearCharges(MinecraftServer server, UUID playerId) {
        List<PlacedCharge> removed = charges.remove(playerId);
        if (removed != null) {
            removed.forEach(charge -> markChargeRemoved(server, charge));
        }
    }

    /**
     * Particles only; there is no world block to remove.
     */
    private void markChargeRemoved(MinecraftServer server, PlacedCharge charge) {
        ServerLevel level = level(server, charge.dimension());
        if (level == null) return;
        Vec3 center = Vec3.m_82512_(charge.position());
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                4, 0.15D, 0.15D, 0.15D, 0.01D);
    }

    /**
     * Clears all state when the supported session's id differs from the stored one, including a
     * change to or from no session at all.
     */
    private void reconcileMatch(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        UUID next = supports(session) ? session.id() : null;
        if (Objects.equals(activeMatchId, next)) return;
        clearRuntime(server);
        activeMatchId = next;
    }

    /**
     * Full wipe of every map, shared effect and observation marker, ending with no active match.
     */
    private void clearRuntime(MinecraftServer server) {
        clearCharges(server);
        clearEngineerStructures(server);
        for (UUID playerId : List.copyOf(protectedUntil.keySet())) {
            removeProtection(server, playerId);
        }
        clearDisguises(server);
        clearReveals(server);
        cooldownUntil.clear();
        medicCharge.clear();
        downedAllies.clear();
        lastMedicDamageTick.clear();
        clearCleanerScanResults();
        clearIdentityAbilities(server);
        engineerSelection.clear();
        engineerRotation.clear();
        engineerParts.clear();
        engineerNextTrainScrapTick.clear();
        engineerHitCooldown.clear();
        engineerBulletDamageBudget.clear();
        pressedSince.clear();
        boostUntil = 0L;
        brakeUntil = 0L;
        sabotageUntil = 0L;
        boostTeam = MatchTeam.NONE;
        brakeTeam = MatchTeam.NONE;
        sabotageTeam = MatchTeam.NONE;
        activeMatchId = null;
        observedCheckpoint = Integer.MIN_VALUE;
        observedHalf = Integer.MIN_VALUE;
    }

    /**
     * Adds an 18 percent multiplicative speed bonus once; an existing modifier is left as it is.
     */
    private void ensureScoutSpeed(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null
                || speed.m_22111_(SCOUT_SPEED_MODIFIER_ID) != null) {
            return;
        }
        speed.m_22118_(new AttributeModifier(
                SCOUT_SPEED_MODIFIER_ID,
                "FenvanexZERO Scout adrenaline", 0.18D,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private void removeScoutSpeed(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SCOUT_SPEED_MODIFIER_ID);
    }

    /**
     * Adds a 70 percent multiplicative speed reduction and 1 knockback resistance, each only if
     * missing.
     */
    private void ensureGunnerBrace(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null
                && speed.m_22111_(GUNNER_SPEED_MODIFIER_ID) == null) {
            speed.m_22118_(new AttributeModifier(
                    GUNNER_SPEED_MODIFIER_ID,
                    "FenvanexZERO Gunner brace", -0.70D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance knockback = player.m_21051_(
                Attributes.f_22278_);
        if (knockback != null
                && knockback.m_22111_(GUNNER_KNOCKBACK_MODIFIER_ID) == null) {
            knockback.m_22118_(new AttributeModifier(
                    GUNNER_KNOCKBACK_MODIFIER_ID,
                    "FenvanexZERO Gunner brace", 1D,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Unit vector of a direction; null means UP.
     */
    private static Vec3 directionVector(Direction direction) {
        Direction safe = direction == null ? Direction.UP : direction;
        return new Vec3(safe.m_122429_(), safe.m_122430_(), safe.m_122431_()).m_82541_();
    }

    private static String demolitionTypeLabel(DemolitionChargeType type) {
        return type == DemolitionChargeType.BREACH ? "направленный заряд" : "осколочный заряд";
    }

    /**
     * Ends a brace and its suppression and removes both modifiers. The sound plays only when the
     * brace was active and ended by choice.
     */
    private void disableGunnerBrace(ServerPlayer player, boolean voluntary) {
        if (player == null) {
            return;
        }
        boolean active = gunnerBraced.remove(player.m_20148_());
        gunnerSuppressionUntil.remove(player.m_20148_());
        gunnerSuppressionTargetUntil.keySet().removeIf(key -> key.gunnerId().equals(player.m_20148_()));
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(GUNNER_SPEED_MODIFIER_ID);
        }
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(GUNNER_KNOCKBACK_MODIFIER_ID);
        }
        if (active && voluntary) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12012_, SoundSource.PLAYERS, 0.65F, 0.95F);
        }
    }

    /**
     * Clears scout, assault, demolition, gunner and sniper state and strips ability modifiers from
     * every online player.
     */
    private void clearIdentityAbilities(MinecraftServer server) {
        clearScoutStealth(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            removeScoutSpeed(player);
            disableGunnerBrace(player, false);
        }
        scoutMomentum.clear();
        scoutAdrenalineUntil.clear();
        assaultPushUntil.clear();
        assaultAffected.clear();
        demolitionChargeType.clear();
        gunnerStability.clear();
        gunnerBraced.clear();
        gunnerSuppressionUntil.clear();
        gunnerSuppressionTargetUntil.clear();
        sniperFocus.clear();
        sniperObservationUntil.clear();
        sniperAiming.clear();
        lastAbilityPosition.clear();
    }

    /**
     * True when the class id matches and the main hand holds the gun id of the selected class's
     * primary weapon.
     */
    private boolean holdingClassPrimary(MinecraftServer server, ServerPlayer player, String classId) {
        if (server == null || player == null || !classId.equals(selectedClassId(server, player.m_20148_()))) {
            return false;
        }
        ConvoyClassDefinition definition = ConvoyClassManager.get().selected(server, player.m_20148_()).orElse(null);
        if (definition == null) {
            return false;
        }
        ResourceLocation carried = TaczLoadoutFactory.gunId(player.m_21205_());
        return carried != null && normalizeGunId(definition.primaryWeapon().gunId()).equals(normalizeGunId(carried.toString()));
    }

    /**
     * Living teammates in the same level within 10 blocks, the player included.
     */
    private int nearbyLivingAllies(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        int count = 0;
        for (MatchMember candidate : session.roster()) {
            if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer ally = server.m_6846_().m_11259_(candidate.playerId());
            if (ally != null
                    && ally.m_284548_() == player.m_284548_()
                    && ally.m_6084_()
                    && !ally.m_5833_()
                    && player.m_20270_(ally) <= 10.0D) {
                count++;
            }
        }
        return count;
    }

    /**
     * Living connected teammates, at least 1, so the HUD maximum is never zero.
     */
    private int livingTeamSize(MinecraftServer server, MatchSession session, MatchMember member) {
        int count = 0;
        for (MatchMember candidate : session.roster()) {
            if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer ally = server.m_6846_().m_11259_(candidate.playerId());
            if (ally != null && ally.m_6084_() && !ally.m_5833_()) {
                count++;
            }
        }
        return Math.max(1, count);
    }

    /**
     * Remaining cooldown ticks; zero when unset or already passed.
     */
    private long cooldownRemaining(ServerPlayer player, String ability, long time) {
        return Math.max(0L, cooldownUntil.getOrDefault(key(player.m_20148_(), ability), 0L) - time);
    }

    private void setCooldown(ServerPlayer player, String ability, long until) {
        cooldownUntil.put(key(player.m_20148_(), ability), until);
    }

    /**
     * Builds the "playerId@ability" key.
     */
    private String key(UUID playerId, String ability) {
        return playerId + "@" + ability;
    }

    /**
     * Near means the same dimension and within the control radius plus 2 blocks of the object's
     * block center.
     */
    private boolean nearObject(ServerPlayer player, ConvoyState state) {
        if (!dimension(player).equals(state.objectDimension())) {
            return false;
        }
        Vec3 center = new Vec3(state.objectX() + 0.5D, state.objectY() + 0.5D, state.objectZ() + 0.5D);
        return player.m_20182_().m_82554_(center) <= state.controlRadius() + 2.0D;
    }

    /**
     * Dimension id string used in every dimension comparison.
     */
    private String dimension(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * Finds a loaded level by id, or returns null.
     */
    private ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Null becomes empty; anything else is trimmed and lowercased with the ROOT locale.
     */
    private static String normalizeGunId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean supports(MatchSession session) {
        return session != null && ConvoyRules.supports(session.mode());
    }

    /**
     * Ceiling of ticks over 20, at least 1: 21 ticks shows 2 seconds, and 0 or 1 tick shows 1.
     */
    private static long seconds(long ticks) {
        return Math.max(1L, (ticks + 19L) / 20L);
    }

    /**
     * Appearance copied from a victim: name, shown team, and copies of the held items and armor,
     * so later changes to the victim's gear do not change the disguise.
     */
    private record DisguiseSnapshot(
            UUID sourceId,
            String sourceName,
            MatchTeam displayedTeam,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet
    ) {
        static DisguiseSnapshot capture(ServerPlayer source, MatchTeam displayedTeam) {
            return new DisguiseSnapshot(
                    source.m_20148_(),
                    source.m_36316_().getName(),
                    displayedTeam,
                    source.m_21205_().m_41777_(),
                    source.m_21206_().m_41777_(),
                    source.m_6844_(EquipmentSlot.HEAD).m_41777_(),
                    source.m_6844_(EquipmentSlot.CHEST).m_41777_(),
                    source.m_6844_(EquipmentSlot.LEGS).m_41777_(),
                    source.m_6844_(EquipmentSlot.FEET).m_41777_()
            );
        }

        ConvoyDisguisePacket.Entry toPacket(UUID targetId) {
            // Team byte: 1 for RED, 2 for BLUE, 0 otherwise.
            byte team = displayedTeam == MatchTeam.RED ? (byte) 1 : displayedTeam == MatchTeam.BLUE ? (byte) 2 : (byte) 0;
            return new ConvoyDisguisePacket.Entry(targetId, sourceId, sourceName, team, mainHand, offHand, head, chest, legs, feet);
        }
    }

    /**
     * Mutable runtime record of one engineer structure: identity, layout blocks, health and level,
     * upgrade progress, supply stock, turret ammo, aim and timers.
     */
    private static final class PlacedEngineerStructure {
        private final UUID id;
        private final UUID matchId;
        private final UUID ownerId;
        private final MatchTeam team;
        private final String dimension;
        private final EngineerStructureType type;
        private final Direction facing;
        private final BlockPos origin;
        /**
         * Replaced as a whole on change; replaceBlocks and upsertBlock store immutable copies. The
         * first element is the core that hasCore checks.
         */
        private List<StructureBlock> blocks;
        private int maximumHealth;
        /**
         * Players already given a kit at this level.
         */
        private final Set<UUID> suppliedPlayers = new HashSet<>();
        private int health;
        private int level = 1;
        private int investedParts;
        /**
         * Level being built, or 0 when no upgrade is in progress.
         */
        private int upgradeTargetLevel;
        private int upgradeStepIndex;
        private int supplyAmmoKits;
        private int supplyScrap;
        private int supplyArrowStock;
        private long nextSupplyScrapTick;
        /**
         * Hack expiry tick.
         */
        private long hackedUntil;
        private long nextActionTick;
        private long nextTurretSupplyTick;
        /**
         * First tick the structure may act; turrets wait for assembly.
         */
        private final long activatedAt;
        private int turretAmmo;
        private float turretYaw;
        /**
         * Sticky turret target, cleared when lost or when a hack changes.
         */
        private UUID turretTargetId;
        /**
         * Which dispenser fires next.
         */
        private int turretBarrelIndex;

        private PlacedEngineerStructure(
                UUID id,
                UUID matchId,
                UUID ownerId,
                MatchTeam team,
                String dimension,
                EngineerStructureType type,
                Direction facing,
                BlockPos origin,
                List<StructureBlock> blocks,
                int health,
                int maximumHealth,
                long placedAt
        ) {
            this.id = id;
            this.matchId = matchId;
            this.ownerId = ownerId;
            this.team = team;
            this.dimension = dimension;
            this.type = type;
            this.facing = facing;
            this.origin = origin;
            this.blocks = blocks;
            // Maximum and health are at least 1, and health never starts above the maximum.
            this.maximumHealth = Math.max(1, maximumHealth);
            this.health = Math.max(1, Math.min(this.maximumHealth, health));
            this.investedParts = type.cost();
            this.supplyAmmoKits = type == EngineerStructureType.SUPPLY_STATION ? ConvoyAbilityRules.ENGINEER_SUPPLY_AMMO_KITS : 0;
            this.supplyScrap = type == EngineerStructureType.SUPPLY_STATION ? ConvoyAbilityRules.ENGINEER_SUPPLY_SCRAP_CAPACITY : 0;
            this.supplyArrowStock = type == EngineerStructureType.SUPPLY_STATION ? ConvoyAbilityRules.ENGINEER_SUPPLY_TURRET_ARROW_STOCK : 0;
            this.nextSupplyScrapTick = placedAt + ConvoyAbilityRules.ENGINEER_SUPPLY_SCRAP_INTERVAL_TICKS;
            // Turrets start full for level 1.
            this.turretAmmo = type == EngineerStructureType.TURRET ? ConvoyAbilityRules.engineerTurretCapacity(level) : 0;
            // The structure's facing gives the starting yaw.
            this.turretYaw = yawForDirection(facing);
            this.activatedAt = placedAt + (type == EngineerStructureType.TURRET ? ConvoyAbilityRules.ENGINEER_TURRET_ASSEMBLY_TICKS : 0L);
            this.nextActionTick = this.activatedAt;
            this.nextTurretSupplyTick = placedAt + ConvoyAbilityRules.ENGINEER_TURRET_SUPPLY_INTERVAL_TICKS;
        }

        UUID id() { return id; }
        UUID matchId() { return matchId; }
        UUID ownerId() { return ownerId; }
        MatchTeam team() { return team; }
        String dimension() { return dimension; }
        EngineerStructureType type() { return type; }
        Direction facing() { return facing; }
        BlockPos origin() { return origin; }
        List<StructureBlock> blocks() { return blocks; }
        void replaceBlocks(List<StructureBlock> value) { blocks = value == null ? List.of() : List.copyOf(value); }
        int health() { return health; }
        int maximumHealth() { return maximumHealth; }
        int level() { return level; }
        int investedParts() { return investedParts; }
        void addInvestment(int amount) { investedParts += Math.max(0, amount); }
        /**
         * True only while building toward that level and only when it is above the current level.
         */
        boolean upgradingTo(int targetLevel) { return upgradeTargetLevel == targetLevel && targetLevel > level; }
        int upgradeStepIndex() { return upgradeStepIndex; }
        /**
         * Starts progress toward a level clamped to one above the current and at most the maximum,
         * resetting the step index. Repeated calls for the same target keep progress.
         */
        void beginUpgrade(int targetLevel) {
            if (upgradingTo(targetLevel)) {
                return;
            }
            upgradeTargetLevel = Math.max(level + 1, Math.min(ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL, targetLevel));
            upgradeStepIndex = 0;
        }
        void advanceUpgradeStep() { upgradeStepIndex++; }
        /**
         * Replaces the block at the same position, or appends it when the position is new.
         */
        void upsertBlock(StructureBlock value) {
            if (value == null) {
                return;
            }
            ArrayList<StructureBlock> updated = new ArrayList<>(blocks.size() + 1);
            boolean replaced = false;
            for (StructureBlock block : blocks) {
                if (block.position().equals(value.position())) {
                    updated.add(value);
                    replaced = true;
                } else {
                    updated.add(block);
                }
            }
            if (!replaced) {
                updated.add(value);
            }
            blocks = List.copyOf(updated);
        }
        int supplyAmmoKits() { return supplyAmmoKits; }
        int supplyScrap() { return supplyScrap; }
        int supplyArrowStock() { return supplyArrowStock; }
        long nextSupplyScrapTick() { return nextSupplyScrapTick; }
        void setNextSupplyScrapTick(long value) { nextSupplyScrapTick = value; }
        boolean supplied(UUID playerId) { return suppliedPlayers.contains(playerId); }
        void markSupplied(UUID playerId) {
            if (playerId != null) {
                suppliedPlayers.add(playerId);
            }
        }
        int consumeSupplyAmmoKit() {
            if (supplyAmmoKits > 0) {
                supplyAmmoKits--;
            }
            return supplyAmmoKits;
        }
        int takeSupplyScrap(int amount) {
            int taken = Math.min(supplyScrap, Math.max(0, amount));
            supplyScrap -= taken;
            return taken;
        }
        int takeSupplyArrows(int amount) {
            int taken = Math.min(supplyArrowStock, Math.max(0, amount));
            supplyArrowStock -= taken;
            return taken;
        }
        long nextActionTick() { return nextActionTick; }
        void setNextActionTick(long value) { nextActionTick = value; }
        long activatedAt() { return activatedAt; }
        long nextTurretSupplyTick() { return nextTurretSupplyTick; }
        void setNextTurretSupplyTick(long value) { nextTurretSupplyTick = value; }
        int turretAmmo() { return turretAmmo; }
        int turretAmmoCapacity() { return ConvoyAbilityRules.engineerTurretCapacity(level); }
        int addTurretAmmo(int amount) {
            turretAmmo = ConvoyAbilityRules.turretAmmoAfterReload(turretAmmo, amount, turretAmmoCapacity());
            return turretAmmo;
        }
        int consumeTurretAmmo() {
            if (turretAmmo > 0) {
                turretAmmo--;
            }
            return turretAmmo;
        }
        float turretYaw() { return turretYaw; }
        void setTurretYaw(float value) { turretYaw = value; }
        UUID turretTargetId() { return turretTargetId; }
        void setTurretTargetId(UUID value) { turretTargetId = value; }
        /**
         * Dispenser positions sorted by x, y and z, so barrel indices point at the same blocks
         * each time.
         */
        List<BlockPos> dispenserPositions() {
            ArrayList<BlockPos> result = new ArrayList<>();
            for (StructureBlock block : blocks) {
                if (block.state().m_60713_(Blocks.f_50061_)) {
                    result.add(block.position());
                }
            }
            result.sort(Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123342_).thenComparingInt(BlockPos::m_123343_));
            return List.copyOf(result);
        }
        /**
         * Dispenser for the current barrel, wrapped with floorMod; null when there are none.
         */
        BlockPos activeDispenserPosition() {
            List<BlockPos> dispensers = dispenserPositions();
            if (dispensers.isEmpty()) {
                return null;
            }
            return dispensers.get(Math.floorMod(turretBarrelIndex, dispensers.size()));
        }
        /**
         * Cycles through as many barrels as the level allows and dispensers exist. With 3
         * dispensers and 2 barrels allowed, the index goes 0, 1, 0.
         */
        void advanceTurretBarrel() {
            int barrels = Math.max(1, Math.min(dispenserPositions().size(), ConvoyAbilityRules.engineerTurretBarrelCount(level)));
            turretBarrelIndex = Math.floorMod(turretBarrelIndex + 1, barrels);
        }
        void resetTurretBarrel() { turretBarrelIndex = 0; }
        boolean hacked(long time) { return hackedUntil > time; }
        /**
         * Negative values become 0, and any change drops the target lock.
         */
        void setHackedUntil(long value) {
            hackedUntil = Math.max(0L, value);
            turretTargetId = null;
        }
        /**
         * Raises the level by one, resets progress and sets the new maximum from the rules. Health
         * rises by the same amount as the maximum, so 60 of 100 becomes 100 of 140. Turrets gain 8
         * arrows up to capacity, and stations gain stock and forget who was supplied.
         */
        void completeUpgrade() {
            if (level >= ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL) {
                return;
            }
            int oldMaximum = maximumHealth;
            int completedLevel = upgradingTo(level + 1) ? upgradeTargetLevel : level + 1;
            level = Math.min(ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL, completedLevel);
            upgradeTargetLevel = 0;
            upgradeStepIndex = 0;
            maximumHealth = ConvoyAbilityRules.engineerMaximumHealth(type.maximumHealth(), level);
            health = Math.min(maximumHealth, health + (maximumHealth - oldMaximum));
            if (type == EngineerStructureType.TURRET) {
                turretAmmo = Math.min(turretAmmoCapacity(), turretAmmo + 8);
            } else if (type == EngineerStructureType.SUPPLY_STATION) {
                supplyAmmoKits += ConvoyAbilityRules.supplyAmmoKitsAddedByUpgrade(level);
                supplyScrap += ConvoyAbilityRules.supplyScrapAddedByUpgrade(level);
                supplyArrowStock += ConvoyAbilityRules.supplyArrowsAddedByUpgrade(level);
                suppliedPlayers.clear();
            }
        }
        boolean contains(BlockPos position) {
            return blocks.stream().anyMatch(block -> block.position().equals(position));
        }
        /**
         * The structure stands while its first recorded block still has the recorded block type.
         */
        boolean hasCore(ServerLevel level) {
            if (level == null || blocks.isEmpty()) {
                return false;
            }
            StructureBlock core = blocks.get(0);
            return level.m_8055_(core.position()).m_60713_(core.state().m_60734_());
        }
        /**
         * Health never drops below zero, and negative damage counts as zero.
         */
        int damage(int amount) {
            health = Math.max(0, health - Math.max(0, amount));
            return health;
        }
        /**
         * Returns the points restored, capped by the maximum.
         */
        int repair(int amount) {
            int before = health;
            health = Math.min(maximumHealth, health + Math.max(0, amount));
            return health - before;
        }
    }

    /**
     * Private constructor for the singleton.
     */
    private ConvoyAbilityManager() {}
}
