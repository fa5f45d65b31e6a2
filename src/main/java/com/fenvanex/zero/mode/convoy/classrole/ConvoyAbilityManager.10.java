package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyControlState;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side state and effects of the convoy class abilities. */
public final class ConvoyAbilityManager {
    private final Map<UUID, List<PlacedCharge>> charges=new HashMap<>();
    private final Map<UUID, Integer> medicCharge=new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick=new HashMap<>();
    private final Map<UUID, DisguiseSnapshot> disguises=new HashMap<>();
    private final Map<AbilityPressKey, Long> pressedSince=new HashMap<>();
    private final Map<UUID, Integer> scoutMomentum=new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil=new HashMap<>();
    private final Map<UUID, Long> scoutStealthUntil=new HashMap<>();
    private final Map<UUID, Long> assaultPushUntil=new HashMap<>();
    private final Map<UUID, Integer> assaultAffected=new HashMap<>();
    private final Map<UUID, DemolitionChargeType> demolitionChargeType=new HashMap<>();
    private final Map<UUID, Integer> gunnerStability=new HashMap<>();
    private final Set<UUID> gunnerBraced=new HashSet<>();
    private final Map<UUID, Long> gunnerSuppressionUntil=new HashMap<>();
    private final Map<SuppressionKey, Long> gunnerSuppressionTargetUntil=new HashMap<>();
    private final Map<UUID, Integer> sniperFocus=new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil=new HashMap<>();
    private final Set<UUID> sniperAiming=new HashSet<>();
    private final Map<UUID, Integer> cleanerLastSaboteurs=new HashMap<>();
    private final Map<UUID, Integer> cleanerLastCharges=new HashMap<>();
    private final Map<UUID, Long> cleanerScanResultUntil=new HashMap<>();
    private final Map<UUID, Vec3> lastAbilityPosition=new HashMap<>();
    private final Map<UUID, EngineerStructureType> engineerSelection=new HashMap<>();
    private final Map<UUID, Integer> engineerRotation=new HashMap<>();
    private final Map<UUID, Integer> engineerParts=new HashMap<>();
    private final Map<UUID, Long> engineerNextTrainScrapTick=new HashMap<>();
    private final Map<UUID, Integer> cleanerLastDevices=new HashMap<>();
    private long boostUntil; private long brakeUntil; private long sabotageUntil;
    private MatchTeam boostTeam=MatchTeam.NONE; private MatchTeam brakeTeam=MatchTeam.NONE; private MatchTeam sabotageTeam=MatchTeam.NONE;

    /**
     * Cleaner's aimed scan. It checks class and the "cleaner_focus" cooldown, marks enemy
     * saboteurs, stealthed scouts and enemy charges inside the cone that
     * ConvoyAbilityRules.focusedCleanerContains accepts, then counts cleansed devices. The
     * cooldown is 160 ticks (8 s at 20 ticks/s) and results stay up for 100 ticks (5 s).
     */
    private MatchActionResult focusedScanAsCleaner(ServerPlayer cleaner){
        AbilityContext context=context(cleaner,"cleaner"); if(!context.valid()) return MatchActionResult.failure(context.problem());
        // A positive wait ends the call before anything is revealed or the cooldown is reset.
        long now=cleaner.m_284548_().m_46467_(); long wait=cooldownRemaining(cleaner,"cleaner_focus",now);
        if(wait>0) return MatchActionResult.failure("Направленный скан готов через "+seconds(wait)+" сек.");
        Vec3 eye=cleaner.m_146892_(); Vec3 look=cleaner.m_20252_(1F).m_82541_();
        int saboteurs=0; int chargesFound=0;
        for(MatchMember member:context.session().roster()){
            // Only connected enemy participants on a playable team are scanned; the cleaner's own
            // team is never affected.
            if(member.role()!=MatchRole.PARTICIPANT||!member.connected()||!member.team().playable()||member.team()==context.member().team()) continue;
            String className=selectedClassId(context.server(),member.playerId());
            // Only saboteur and scout classes can hide, so every other class is skipped.
            if(!"saboteur".equals(className)&&!"scout".equals(className)) continue;
            ServerPlayer suspect=context.server().m_6846_().m_11259_(member.playerId());
            if(suspect==null||suspect.m_5833_()||!suspect.m_6084_()||suspect.m_284548_()!=cleaner.m_284548_()) continue;
            Vec3 target=suspect.m_20191_().m_82399_().m_82546_(eye); double distance=target.m_82553_();
            // A target this close to the eye has no usable direction, and normalizing by its
            // distance would divide by almost zero.
            if(distance<0.01D) continue;
            // Both vectors are unit length, so the dot is the cosine of the angle off the look
            // line. The rules decide the cone from it together with distance.
            double dot=look.m_82526_(target.m_82490_(1D/distance));
            if(!ConvoyAbilityRules.focusedCleanerContains(distance,dot)) continue;
            // Order matters: a disguised saboteur loses the disguise, and a stealthed scout is
            // revealed for 60 ticks. An undisguised saboteur is still revealed, but a visible
            // scout is neither revealed nor counted.
            if("saboteur".equals(className)&&isDisguised(suspect)){
                breakDisguise(suspect,"§cНаправленный скан раскрыл ваш облик",true,context.member().team(),60);
                saboteurs++;
            } else if("scout".equals(className)&&isScoutStealthed(suspect)){
                revealTarget(context.server(),context.session(),context.member().team(),suspect,now+60L,false);
                PlayerNotificationService.actionBar(suspect,"convoy_scout_revealed_focus",40,55,"§cНаправленный скан обнаружил вас");
                saboteurs++;
            } else if("saboteur".equals(className)){
                revealTarget(context.server(),context.session(),context.member().team(),suspect,now+60L,false);
                saboteurs++;
            }
        }
        // Charges of every owner are checked; those of the cleaner's team or another dimension are
        // skipped. Found charges are only marked with particles and left in place.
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
        // Results are kept per cleaner so they can be shown until now+100.
        cleanerLastSaboteurs.put(cleaner.m_20148_(),saboteurs); cleanerLastCharges.put(cleaner.m_20148_(),chargesFound);
        cleanerLastDevices.put(cleaner.m_20148_(),devices); cleanerScanResultUntil.put(cleaner.m_20148_(),now+100L);
        // The cooldown starts even when nothing was found.
        setCooldown(cleaner,"cleaner_focus",now+160L);
        cleaner.m_284548_().m_5594_(null,cleaner.m_20183_(),SoundEvents.f_144231_,SoundSource.PLAYERS,.72F,1.7F);
        ConvoyClassManager.get().recordDetection(cleaner,saboteurs,chargesFound,devices);
        return MatchActionResult.ok("Направленный скан: скрытые цели "+saboteurs+", заряды "+chargesFound+", очищено устройств "+devices);
    }

    /** Performs the saboteur's identity theft or device hack after class validation. */
    public synchronized MatchActionResult useSaboteurDevice(ServerPlayer player,boolean hack){
        AbilityContext context=context(player,"saboteur"); if(!context.valid()) return MatchActionResult.failure(context.problem());
        return hack?hackAsSaboteur(player,context):stealIdentity(player,context);
    }

    /** Breaks scout stealth and, for a braced gunner with active suppression, suppresses enemies near the shot line. */
    public synchronized void onGunShot(ServerPlayer player){
        if(player==null||player.m_20194_()==null) return;
        MinecraftServer server=player.m_20194_(); UUID shooterId=player.m_20148_(); long now=player.m_284548_().m_46467_();
        breakScoutStealth(player,"§eВыстрел снял невидимость");
        // Suppression needs all of these: the gunner class, an active brace, a suppression window
        // that ends after now, and the class primary weapon in hand. Stealth has already been
        // broken for any shooter.
        if(!"gunner".equals(selectedClassId(server,shooterId))||!gunnerBraced.contains(shooterId)||gunnerSuppressionUntil.getOrDefault(shooterId,0L)<=now||!holdingClassPrimary(server,player,"gunner")) return;
        MatchSession session=MatchManager.get().session(server).orElse(null); MatchMember member=session==null?null:session.member(shooterId).orElse(null);
        if(!supports(session)||member==null||member.role()!=MatchRole.PARTICIPANT) return;
        Vec3 eye=player.m_146892_(); Vec3 view=player.m_20252_(1F).m_82541_();
        // The shot line is at most 28 blocks long. It stops at the first block collider, and
        // fluids are ignored.
        Vec3 far=eye.m_82549_(view.m_82490_(28D));
        HitResult trace=player.m_284548_().m_45547_(new ClipContext(eye,far,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
        Vec3 shotEnd=trace.m_6662_()==HitResult.Type.BLOCK?trace.m_82450_():far;
        for(MatchMember opponent:session.roster()){
            if(opponent.role()!=MatchRole.PARTICIPANT||!opponent.connected()||!opponent.team().playable()||opponent.team()==member.team()) continue;
            ServerPlayer enemy=server.m_6846_().m_11259_(opponent.playerId());
            // Enemies for which SpawnManager blocks damage are not suppressed.
            if(enemy==null||enemy.m_5833_()||!enemy.m_6084_()||enemy.m_284548_()!=player.m_284548_()||SpawnManager.get().damageBlocked(enemy)) continue;
            SuppressionKey key=new SuppressionKey(shooterId,enemy.m_20148_());
            // Each gunner and target pair is rate-limited: one hit at tick 100 blocks that gunner
            // from suppressing the same enemy again until tick 108.
            if(gunnerSuppressionTargetUntil.getOrDefault(key,0L)>now) continue;
            Vec3 body=enemy.m_20191_().m_82399_();
            double distance=ConvoyAbilityRules.distanceToSegment(new ConvoyAbilityRules.Vec3Like(body.f_82479_,body.f_82480_,body.f_82481_),new ConvoyAbilityRules.Vec3Like(eye.f_82479_,eye.f_82480_,eye.f_82481_),new ConvoyAbilityRules.Vec3Like(shotEnd.f_82479_,shotEnd.f_82480_,shotEnd.f_82481_));
            // The body centre must lie within 2.25 blocks of the shot segment. An enemy 2.0 blocks
            // off the line is affected, one 2.5 blocks off is not.
            if(distance>2.25D) continue;
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_,25,0,false,true,true));
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19613_,25,0,false,true,true));
            gunnerSuppressionTargetUntil.put(key,now+8L); enemy.m_284548_().m_8767_(ParticleTypes.f_123762_,enemy.m_20185_(),enemy.m_20186_()+1D,enemy.m_20189_(),3,.18D,.25D,.18D,.01D);
            PlayerNotificationService.actionBar(enemy,"convoy_gunner_near_miss",20,25,"§6Подавляющий огонь §8• §fдержитесь в укрытии");
        }
    }

    /**
     * Hits only matter between enemy participants of a supported session. Any damaging hit with
     * any gun breaks the target's disguise. The braced-gunner effect needs the attacker's class
     * primary gun.
     */
    public synchronized void onGunHit(ServerPlayer attacker,Entity hurtEntity,double amount,boolean headshot,String gunId){
        if(!(hurtEntity instanceof ServerPlayer target)||attacker==null||attacker.m_20194_()==null) return;
        MinecraftServer server=attacker.m_20194_(); MatchSession session=MatchManager.get().session(server).orElse(null);
        MatchMember member=session==null?null:session.member(attacker.m_20148_()).orElse(null);
        if(!supports(session)||member==null||member.role()!=MatchRole.PARTICIPANT||!enemy(session,member,target)) return;
        // Zero-damage hits leave a disguise intact.
        if(amount>0D&&isDisguised(target)) breakDisguise(target,"§cПопадание раскрыло чужой облик",true,member.team(),60);
        String className=selectedClassId(server,attacker.m_20148_());
        ConvoyClassDefinition primary=ConvoyClassManager.get().selected(server,attacker.m_20148_()).orElse(null);
        // Gun ids are compared after normalizeGunId on both sides. A hit with any other weapon
        // ends the handling here.
        if(primary==null||!normalizeGunId(primary.primaryWeapon().gunId()).equals(normalizeGunId(gunId))) return;
        if("gunner".equals(className)&&gunnerBraced.contains(attacker.m_20148_())){
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,25,0,false,true,true));
            target.m_284548_().m_8767_(ParticleTypes.f_123762_,target.m_20185_(),target.m_20186_()+1D,target.m_20189_(),3,.18D,.25D,.18D,.01D);
        }
    }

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
     * Priority is brake, then sabotage, then boost, and the first active window wins. Windows end
     * before their tick (now<until). With the initial until of 0 and team NONE, none of them
     * applies.
     */
    public synchronized ControlEffect applyControlEffect(MinecraftServer server,ConvoyState state,ConvoyControlState controlState,int speedMilli,ConvoyDriveCommand command){
        long now=server.m_129783_().m_46467_();
        // Brake stops the convoy only when the braking team is the defense and the phase is
        // ACTIVE.
        if(now<brakeUntil&&brakeTeam==state.defenseTeam()&&state.phase()==ConvoyPhase.ACTIVE) return new ControlEffect(ConvoyControlState.PAUSED,0,ConvoyDriveCommand.STOP);
        if(now<sabotageUntil&&ConvoyAbilityRules.sabotageStops(sabotageTeam,state.escortTeam(),state.defenseTeam(),command)) return new ControlEffect(ConvoyControlState.PAUSED,0,ConvoyDriveCommand.STOP);
        // Boost only raises speed for the escort team driving FORWARD; every other command keeps
        // the given speed.
        if(now<boostUntil&&boostTeam==state.escortTeam()&&command==ConvoyDriveCommand.FORWARD) return new ControlEffect(controlState,ConvoyAbilityRules.boostedSpeedMilli(speedMilli),command);
        return new ControlEffect(controlState,speedMilli,command);
    }

    /** Resets the state kept for every class other than the applied one. */
    public synchronized void onLoadoutApplied(MinecraftServer server,ServerPlayer player,String classId){
        if(!"demolitionist".equals(classId)){
            clearCharges(server,player.m_20148_());
            demolitionChargeType.remove(player.m_20148_());
        }
        if("mechanic".equals(classId)){
            // putIfAbsent keeps a mechanic's existing parts, scrap timer and rotation when the
            // same loadout is applied again. A fresh mechanic starts with 100 parts and a first
            // scrap tick 160 ticks from now.
            engineerParts.putIfAbsent(player.m_20148_(),100);
            engineerNextTrainScrapTick.putIfAbsent(player.m_20148_(),player.m_284548_().m_46467_()+160L);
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
        // The position is recorded for every class, including those with no other kept state.
        lastAbilityPosition.put(player.m_20148_(),player.m_20182_());
    }

    /** Clears all per-player ability state of an eliminated player. */
    public synchronized void onPlayerEliminated(MinecraftServer server,UUID playerId){
        ServerPlayer eliminated=server.m_6846_().m_11259_(playerId);
        if(eliminated!=null) recordDownedAlly(server,eliminated);
        clearCharges(server,playerId); medicCharge.remove(playerId); lastMedicDamageTick.remove(playerId);
        removeProtection(server,playerId);
        // An online player has disguise, stealth, scout speed and brace undone on the entity. For
        // an offline player only the stored entries are removed, and a dropped disguise is still
        // marked as changed.
        if(eliminated!=null){ clearDisguise(eliminated,false); breakScoutStealth(eliminated,""); removeScoutSpeed(eliminated); disableGunnerBrace(eliminated,false); }
        else { if(disguises.remove(playerId)!=null) markDisguiseChanged(); scoutStealthUntil.remove(playerId); gunnerBraced.remove(playerId); }
        scoutMomentum.remove(playerId); scoutAdrenalineUntil.remove(playerId);
        assaultPushUntil.remove(playerId); assaultAffected.remove(playerId);
        demolitionChargeType.remove(playerId);
        gunnerStability.remove(playerId); gunnerSuppressionUntil.remove(playerId);
        // Suppression entries are removed both where the player is the gunner and where the player
        // is the target.
        gunnerSuppressionTargetUntil.keySet().removeIf(key->key.gunnerId().equals(playerId)||key.targetId().equals(playerId));
        sniperFocus.remove(playerId); sniperObservationUntil.remove(playerId); sniperAiming.remove(playerId);
        clearCleanerScanResult(playerId); lastAbilityPosition.remove(playerId);
        removeRevealsForTarget(playerId);
        pressedSince.keySet().removeIf(key->key.playerId().equals(playerId));
    }

    public record ControlEffect(ConvoyControlState state,int speedMilli,ConvoyDriveCommand command){}
    private record PlacedCharge(UUID matchId,UUID ownerId,MatchTeam team,String dimension,BlockPos position,DemolitionChargeType type,Direction facing){}
    private record SuppressionKey(UUID gunnerId,UUID targetId){}
    private record AbilityContext(MinecraftServer server,MatchSession session,MatchMember member,String problem){
        static AbilityContext failure(String problem){ return new AbilityContext(null,null,null,problem); }
        /**
         * A null or blank problem means the context is usable.
         */
        boolean valid(){ return problem==null||problem.isBlank(); }
    }
}
