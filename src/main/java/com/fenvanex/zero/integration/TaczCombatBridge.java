/*
 * Connects the mod's combat, spawn, ability and sound managers to TaCZ gun events without any
 * compile-time TaCZ dependency. register() looks up each TaCZ event class by name and subscribes a
 * Consumer on the Forge event bus. Each handler then reads the event through reflective getters.
 * Shot and pre-hurt events each get two listeners: a HIGHEST one that also receives canceled
 * events and may cancel, and a LOWEST one that skips canceled events and then records or
 * rebalances. The only shared state is the registration flag, the available flag and the status
 * text, and the helper methods turn failed reflective calls into null, zero, false or "unknown"
 * rather than exceptions.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.buy.CompetitiveArmorService;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyShotgunBalanceRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyShotgunSpreadRules;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroySoundManager;
import com.fenvanex.zero.mode.searchdestroy.ShotgunBalanceRules;
import com.fenvanex.zero.mode.searchdestroy.ShotgunSpreadRules;
import com.fenvanex.zero.spawn.SpawnManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Server-side bridge to native TaCZ events, registered reflectively so TaCZ
 * classes are only touched when the mod is loaded.
 */
public final class TaczCombatBridge {
    /**
     * Fully qualified TaCZ class names are resolved only through Class.forName, so this class can
     * load without TaCZ present; the $ form names the nested Pre and Post classes.
     */
    private static final String GUN_SHOOT = "com.tacz.guns.api.event.common.GunShootEvent";
    private static final String HURT_PRE = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre";
    private static final String HURT_POST = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Post";
    private static final String KILL = "com.tacz.guns.api.event.common.EntityKillByGunEvent";
    private static final String ATTACHMENT_PROPERTY = "com.tacz.guns.api.event.common.AttachmentPropertyEvent";
    private static final String AMMO_HIT_BLOCK = "com.tacz.guns.api.event.server.AmmoHitBlockEvent";
    private static final String GUN_PROPERTIES = "com.tacz.guns.api.GunProperties";
    private static final String GUN_PROPERTY = "com.tacz.guns.api.GunProperty";
    /**
     * compareAndSet on this flag lets only the first register() call continue, so listeners are
     * never added twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Set true only after all six mandatory listeners are registered; volatile so that callers on
     * other threads read the latest value and status.
     */
    private static volatile boolean available;
    private static volatile String status = "not initialized";

    public static void register() {
        // The flag becomes true before the TaCZ check, so a skipped or failed registration is
        // never retried by a later call.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        if (!IntegrationProbe.isLoaded("tacz")) {
            status = "TaCZ is not installed";
            FenvanexZero.LOGGER.info("FenvanexZERO TaCZ combat bridge: {}", status);
            return;
        }
        try {
            // The rule listener runs first and sees even already-canceled shots; the recorder runs
            // last with receiveCanceled false, so only shots that survive every listener are
            // recorded.
            registerEvent(GUN_SHOOT, EventPriority.HIGHEST, true, TaczCombatBridge::applyShootRules);
            registerEvent(GUN_SHOOT, EventPriority.LOWEST, false, TaczCombatBridge::recordShot);
            // Same pairing for pre-hurt: damage rules may cancel at HIGHEST, and shotgun balance
            // adjusts the surviving hit at LOWEST after other listeners have run.
            registerEvent(HURT_PRE, EventPriority.HIGHEST, true, TaczCombatBridge::applyDamageRules);
            registerEvent(HURT_PRE, EventPriority.LOWEST, false, TaczCombatBridge::applyShotgunBalance);
            registerEvent(HURT_POST, EventPriority.NORMAL, false, TaczCombatBridge::recordHit);
            registerEvent(KILL, EventPriority.NORMAL, false, TaczCombatBridge::recordKill);
            // Optional events have their own try, so a missing class only disables that one
            // feature and the bridge still becomes available.
            try {
                registerEvent(AMMO_HIT_BLOCK, EventPriority.LOWEST, false, TaczCombatBridge::damageEngineerStructure);
            } catch (ClassNotFoundException exception) {
                FenvanexZero.LOGGER.warn("TaCZ AmmoHitBlockEvent is unavailable; Engineer structures cannot receive " +
                        "native bullet damage on this TaCZ build"
                );
            }
            try {
                registerEvent(
                        ATTACHMENT_PROPERTY,
                        EventPriority.LOWEST,
                        false,
                        TaczCombatBridge::applyShotgunSpread
                );
            } catch (ClassNotFoundException exception) {
                FenvanexZero.LOGGER.warn("TaCZ AttachmentPropertyEvent is unavailable; M870/SPAS-12/M1014 spread " +
                        "override is disabled for this TaCZ build"
                );
            }
            // Reached only when all six mandatory registrations above succeeded.
            available = true;
            status = "native TaCZ event bridge active";
            FenvanexZero.LOGGER.info("FenvanexZERO TaCZ combat bridge registered native gun events");
        } catch (ReflectiveOperationException | LinkageError exception) {
            available = false;
            status = "registration failed: " + exception.getClass().getSimpleName();
            FenvanexZero.LOGGER.error("Could not register FenvanexZERO TaCZ combat bridge", exception);
        }
    }

    public static boolean available() {
        return available;
    }

    public static String status() {
        return status;
    }

    /**
     * Can only cancel and never un-cancels; because it receives canceled events, it applies
     * CombatManager's veto regardless of earlier listeners.
     */
    private static void applyShootRules(Object rawEvent) {
        if (!integrationEnabled() || !serverSide(rawEvent)) {
            return;
        }
        // invoke yields null when the getter is missing, so the instanceof test fails and the shot
        // passes unchanged.
        Object shooter = invoke(rawEvent, "getShooter");
        if (shooter instanceof ServerPlayer player
                && CombatManager.get().shouldCancelShot(player)) {
            cancel(rawEvent);
        }
    }

    private static void recordShot(Object rawEvent) {
        // isCanceled is checked even though the listener was registered without canceled events,
        // as a second guard.
        if (!integrationEnabled() || !serverSide(rawEvent) || isCanceled(rawEvent)) {
            return;
        }
        Object shooter = invoke(rawEvent, "getShooter");
        Object stack = invoke(rawEvent, "getGunItemStack");
        if (shooter instanceof ServerPlayer player) {
            // gunIdFromStack returns "unknown" when the value is not a non-empty ItemStack.
            String gunId = gunIdFromStack(stack);
            // Spawn protection is released before the shot is recorded, so the shot already counts
            // as an action by the player.
            SpawnManager.get().releaseProtectionOnAction(player, "выстрел");
            CombatManager.get().recordShot(player, gunId);
            ConvoyAbilityManager.get().onGunShot(player);
            SearchDestroySoundManager.get().gunshot(
                    player,
                    stack instanceof ItemStack itemStack ? itemStack : player.m_21205_(),
                    gunId
            );
        }
    }

    private static void damageEngineerStructure(Object rawEvent) {
        // No serverSide check here; the ServerLevel instanceof test below is what limits this
        // handler to the server.
        if (!integrationEnabled() || isCanceled(rawEvent)) {
            return;
        }
        Object rawLevel = invoke(rawEvent, "getLevel");
        Object rawHit = invoke(rawEvent, "getHitResult");
        Object ammo = invoke(rawEvent, "getAmmo");
        if (!(rawLevel instanceof ServerLevel level)
                || !(rawHit instanceof BlockHitResult hitResult)
                || ammo == null) {
            return;
        }
        // The bullet's owner and its damage at the hit location drive the structure hit.
        Object owner = invoke(ammo, "getOwner");
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        // Calls getDamage(Vec3) with hitResult.m_82450_() as the argument; a missing method, a
        // non-finite value or a negative value all come back as 0 and end the handler.
        double rawDamage = number(ammo, "getDamage", Vec3.class, hitResult.m_82450_());
        if (rawDamage <= 0.0D) {
            return;
        }
        // Forwards the owner, the level, the value of hitResult.m_82425_() and the positive damage
        // to the convoy ability manager.
        ConvoyAbilityManager.get().onEngineerStructureBulletHit(
                player,
                level,
                hitResult.m_82425_(),
                rawDamage
        );
    }

    private static void applyDamageRules(Object rawEvent) {
        if (!integrationEnabled() || !serverSide(rawEvent) || isCanceled(rawEvent)) {
            return;
        }
        Object attacker = invoke(rawEvent, "getAttacker");
        Object hurt = invoke(rawEvent, "getHurtEntity");
        // Each player hit is either canceled or passed to prepareGunHit, never both; a
        // lower-priority listener can still cancel after prepareGunHit has run.
        if (attacker instanceof ServerPlayer player && hurt instanceof Entity entity) {
            if (CombatManager.get().shouldCancelGunDamage(player, entity)) {
                cancel(rawEvent);
            } else {
                CombatManager.get().prepareGunHit(player, entity);
            }
        }
    }

    private static void applyShotgunBalance(Object rawEvent) {
        if (!integrationEnabled() || !serverSide(rawEvent) || isCanceled(rawEvent)) {
            return;
        }
        Object attacker = invoke(rawEvent, "getAttacker");
        Object hurt = invoke(rawEvent, "getHurtEntity");
        // Both balancers below need a player attacker and an entity target; each one then returns
        // early unless the session's mode matches its own.
        if (!(attacker instanceof ServerPlayer player) || !(hurt instanceof Entity entity)) {
            return;
        }
        applySearchDestroyShotgunBalance(rawEvent, player, entity);
        applyConvoyShotgunBalance(rawEvent, player, entity);
    }

    /**
     * Rewrites the cached inaccuracy values of supported shotguns using the
     * convoy or competitive spread rules.
     */
    private static void applyShotgunSpread(Object rawEvent) {
        // Runs for every attachment-property event regardless of logical side; only the config
        // switch gates it.
        if (!integrationEnabled()) {
            return;
        }
        Object rawStack = invoke(rawEvent, "getGunItem");
        if (!(rawStack instanceof ItemStack stack) || stack.m_41619_()) {
            return;
        }
        // A weapon preset known to the convoy rules selects the convoy profile; otherwise the
        // stack must be a competitive gun or a round item whose gun id ShotgunSpreadRules
        // supports.
        String preset = TaczLoadoutFactory.weaponPreset(stack);
        boolean convoyProfile = ConvoyShotgunBalanceRules.supported(preset);
        if (!convoyProfile
                && !TaczLoadoutFactory.isCompetitiveGun(stack)
                && !RoundEquipmentManager.isRoundItem(stack)) {
            return;
        }
        String gunId = gunIdFromStack(stack);
        if (!convoyProfile && !ShotgunSpreadRules.supported(gunId)) {
            return;
        }
        // The cache property holds TaCZ's computed gun values; only its INACCURACY map is read and
        // replaced.
        Object cacheProperty = invoke(rawEvent, "getCacheProperty");
        if (cacheProperty == null) {
            return;
        }
        try {
            ClassLoader loader = TaczCombatBridge.class.getClassLoader();
            // Both classes are loaded without initialization through this class's loader, as in
            // registerEvent.
            Class<?> propertiesClass = Class.forName(GUN_PROPERTIES, false, loader);
            Class<?> propertyClass = Class.forName(GUN_PROPERTY, false, loader);
            Field field = propertiesClass.getField("INACCURACY");
            Object inaccuracyProperty = field.get(null);
            Method getCache = cacheProperty.getClass().getMethod("getCache", propertyClass);
            Object rawMap = getCache.invoke(cacheProperty, inaccuracyProperty);
            // With no map or an empty map there is nothing to rewrite, and TaCZ keeps its own
            // values.
            if (!(rawMap instanceof Map<?, ?> original) || original.isEmpty()) {
                return;
            }

            // A new map is built instead of editing the original; entries with a null key or a
            // non-numeric value are dropped, and each key is passed to the rules as its string
            // form.
            Map<Object, Float> widened = new HashMap<>();
            for (Map.Entry<?, ?> entry : original.entrySet()) {
                if (!(entry.getValue() instanceof Number number) || entry.getKey() == null) {
                    continue;
                }
                // The original TaCZ key object is reused as-is.
                double value = convoyProfile
                        ? ConvoyShotgunSpreadRules.resolve(
                                preset,
                                String.valueOf(entry.getKey()),
                                number.doubleValue()
                        )
                        : ShotgunSpreadRules.resolve(
                                gunId,
                                String.valueOf(entry.getKey()),
                                number.doubleValue()
                        );
                // Capping at Float.MAX_VALUE keeps the float cast finite; a resolved 1e39, for
                // example, is stored as Float.MAX_VALUE rather than infinity.
                widened.put(
                        entry.getKey(),
                        (float) Math.min(Float.MAX_VALUE, value)
                );
            }
            // If every entry was skipped, the cache is left untouched instead of being emptied.
            if (widened.isEmpty()) {
                return;
            }
            // getMethod needs the exact declared parameter types, so setCache is looked up as
            // (GunProperty, Object).
            Method setCache = cacheProperty.getClass().getMethod(
                    "setCache",
                    propertyClass,
                    Object.class
            );
            setCache.invoke(cacheProperty, inaccuracyProperty, widened);
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (FenvanexZeroConfig.DEBUG_LOGGING.get()) {
                FenvanexZero.LOGGER.debug(
                        "Could not apply TaCZ competitive shotgun spread to {}",
                        gunId,
                        exception
                );
            }
        }
    }

    private static void recordHit(Object rawEvent) {
        if (!integrationEnabled() || !serverSide(rawEvent) || isCanceled(rawEvent)) {
            return;
        }
        Object attacker = invoke(rawEvent, "getAttacker");
        Object hurt = invoke(rawEvent, "getHurtEntity");
        if (attacker instanceof ServerPlayer player && hurt instanceof Entity entity) {
            // The amount is clamped to zero or more, a missing headshot flag reads as false and a
            // missing gun id reads as "unknown".
            double amount = number(rawEvent, "getAmount");
            boolean headshot = bool(rawEvent, "isHeadShot");
            String gunId = resource(rawEvent, "getGunId");
            CombatManager.get().recordHit(player, entity, amount, headshot, gunId);
            ConvoyAbilityManager.get().onGunHit(player, entity, amount, headshot, gunId);
        }
    }

    private static void recordKill(Object rawEvent) {
        if (!integrationEnabled() || !serverSide(rawEvent) || isCanceled(rawEvent)) {
            return;
        }
        Object attacker = invoke(rawEvent, "getAttacker");
        Object killed = invoke(rawEvent, "getKilledEntity");
        // Only kills of living entities by a player are recorded, using the event's base damage as
        // the amount.
        if (attacker instanceof ServerPlayer player && killed instanceof LivingEntity living) {
            CombatManager.get().recordVanillaTaCZKill(
                    player,
                    living,
                    number(rawEvent, "getBaseDamage"),
                    bool(rawEvent, "isHeadShot"),
                    resource(rawEvent, "getGunId")
            );
        }
    }

    private static void applySearchDestroyShotgunBalance(
            Object rawEvent,
            ServerPlayer attacker,
            Entity hurtEntity
    ) {
        // The checks run in order: the victim is a player, the attacker has a server, the session
        // is search and destroy with combat active, both are PARTICIPANT members, and the gun's
        // profile category is shotguns.
        if (!(hurtEntity instanceof ServerPlayer victim)
                || attacker.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get()
                .session(attacker.m_20194_())
                .orElse(null);
        if (!isSearchDestroy(session)
                || !RoundManager.get().combatActive(attacker.m_20194_(), session)) {
            return;
        }
        MatchMember attackerMember = session.member(attacker.m_20148_()).orElse(null);
        MatchMember victimMember = session.member(victim.m_20148_()).orElse(null);
        if (attackerMember == null || victimMember == null
                || attackerMember.role() != MatchRole.PARTICIPANT
                || victimMember.role() != MatchRole.PARTICIPANT) {
            return;
        }

        String gunId = resource(rawEvent, "getGunId");
        // A null parse result, or a profile outside the shotguns category, leaves the damage
        // unchanged.
        ResourceLocation parsed = ResourceLocation.m_135820_(gunId);
        if (parsed == null) {
            return;
        }
        var profile = TaczLoadoutFactory.profile(parsed);
        if (!"shotguns".equals(profile.category())) {
            return;
        }
        double baseAmount = number(rawEvent, "getBaseAmount");
        // A missing getBaseAmount also yields 0 here, because number() returns 0 on failure.
        if (baseAmount <= 0.0D) {
            return;
        }

        boolean headshot = bool(rawEvent, "isHeadShot");
        // The rules receive the value of attacker.m_20270_(victim), the headshot flag and the
        // victim's helmet and vest state from CompetitiveArmorService.
        ShotgunBalanceRules.Result balance = ShotgunBalanceRules.resolve(
                gunId,
                attacker.m_20270_(victim),
                headshot,
                CompetitiveArmorService.hasHelmet(victim),
                CompetitiveArmorService.hasVest(victim)
        );
        // The limited base damage is written back; setFloat ignores non-finite values and writes
        // negative ones as 0.
        setFloat(rawEvent, "setBaseAmount", balance.limitBaseDamage(baseAmount));
        double headshotMultiplier = number(rawEvent, "getHeadshotMultiplier");
        // The multiplier is only lowered and never raised: with a cap of 2.0, a multiplier of 2.5
        // becomes 2.0 while 1.5 stays as it is.
        if (headshot && headshotMultiplier > balance.headshotMultiplierCap()) {
            setFloat(rawEvent, "setHeadshotMultiplier", balance.headshotMultiplierCap());
        }
    }

    private static void applyConvoyShotgunBalance(
            Object rawEvent,
            ServerPlayer attacker,
            Entity hurtEntity
    ) {
        // Unlike the search and destroy path, this path has no combat-active check and keys its
        // rules on the weapon preset rather than on the gun id.
        if (!(hurtEntity instanceof ServerPlayer victim) || attacker.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(attacker.m_20194_()).orElse(null);
        if (!isConvoy(session)) {
            return;
        }
        MatchMember attackerMember = session.member(attacker.m_20148_()).orElse(null);
        MatchMember victimMember = session.member(victim.m_20148_()).orElse(null);
        if (attackerMember == null
                || victimMember == null
                || attackerMember.role() != MatchRole.PARTICIPANT
                || victimMember.role() != MatchRole.PARTICIPANT) {
            return;
        }
        // When the event gives no ItemStack, the preset is read from attacker.m_21205_() instead.
        Object rawStack = invoke(rawEvent, "getGunItemStack");
        ItemStack stack = rawStack instanceof ItemStack itemStack
                ? itemStack
                : attacker.m_21205_();
        String preset = TaczLoadoutFactory.weaponPreset(stack);
        if (!ConvoyShotgunBalanceRules.supported(preset)) {
            return;
        }
        double baseAmount = number(rawEvent, "getBaseAmount");
        if (baseAmount <= 0.0D) {
            return;
        }
        // The convoy result depends only on the preset and the attacker-to-victim distance value;
        // armor is not considered.
        ConvoyShotgunBalanceRules.Result balance = ConvoyShotgunBalanceRules.resolve(
                preset,
                attacker.m_20270_(victim)
        );
        setFloat(rawEvent, "setBaseAmount", balance.limitBaseDamage(baseAmount));
        boolean headshot = bool(rawEvent, "isHeadShot");
        double headshotMultiplier = number(rawEvent, "getHeadshotMultiplier");
        if (headshot && headshotMultiplier > balance.headshotMultiplierCap()) {
            setFloat(rawEvent, "setHeadshotMultiplier", balance.headshotMultiplierCap());
        }
    }

    private static boolean isConvoy(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = normalize(session.mode().id());
        String type = normalize(session.mode().type());
        // Matches on the normalized id or type, so a type of " Escort " counts as convoy; because
        // the id and type are tested separately, a session could match both mode checks.
        return id.equals("convoy")
                || type.equals("convoy")
                || type.equals("escort")
                || type.equals("payload");
    }

    private static boolean isSearchDestroy(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = normalize(session.mode().id());
        String type = normalize(session.mode().type());
        return id.equals("search_destroy")
                || type.equals("search_destroy")
                || type.equals("search_and_destroy")
                || type.equals("snd")
                || type.equals("bomb");
    }

    /**
     * Maps null to an empty string so the equals checks above cannot throw.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns whether the setter ran; a NaN or infinite value is skipped, and a negative one is
     * written as 0, for example -3 becomes 0.0f.
     */
    private static boolean setFloat(Object target, String methodName, double value) {
        if (target == null || !Double.isFinite(value)) {
            return false;
        }
        try {
            Method method = target.getClass().getMethod(methodName, float.class);
            method.invoke(target, (float) Math.max(0.0D, value));
            return true;
        } catch (NoSuchMethodException
                 | IllegalAccessException
                 | InvocationTargetException exception) {
            if (FenvanexZeroConfig.DEBUG_LOGGING.get()) {
                FenvanexZero.LOGGER.debug(
                        "TaCZ event setter {} failed on {}",
                        methodName,
                        target.getClass().getName(),
                        exception
                );
            }
            return false;
        }
    }

    /**
     * Reading the config before it is loaded throws IllegalStateException, and the integration is
     * then treated as enabled.
     */
    private static boolean integrationEnabled() {
        try {
            return FenvanexZeroConfig.ENABLE_INTEGRATION_MODULE.get();
        } catch (IllegalStateException ignored) {
            // Configuration not loaded yet; treat the integration as enabled.
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerEvent(
            String className,
            EventPriority priority,
            boolean receiveCanceled,
            Consumer<Object> handler
    ) throws ClassNotFoundException {
        // Loaded without initialization; a class outside Event fails here with
        // IllegalArgumentException.
        Class<?> rawClass = Class.forName(className, false, TaczCombatBridge.class.getClassLoader());
        if (!Event.class.isAssignableFrom(rawClass)) {
            throw new IllegalArgumentException(className + " is not a Forge Event");
        }
        // The unchecked cast is backed by the isAssignableFrom check above, and handler::accept
        // adapts the Object consumer to the bus's Event type.
        Class<? extends Event> eventClass = (Class<? extends Event>) rawClass;
        Consumer<Event> consumer = handler::accept;
        MinecraftForge.EVENT_BUS.addListener(priority, receiveCanceled, eventClass, consumer);
    }

    private static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; a getter that throws
            // comes out as InvocationTargetException and yields null.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            if (FenvanexZeroConfig.DEBUG_LOGGING.get()) {
                FenvanexZero.LOGGER.debug("TaCZ event method {} failed on {}", methodName, target.getClass().getName(), exception);
            }
            return null;
        }
    }

    private static boolean serverSide(Object event) {
        // A missing getLogicalSide counts as server; otherwise the side's string form must equal
        // SERVER, ignoring case.
        Object side = invoke(event, "getLogicalSide");
        return side == null || "SERVER".equalsIgnoreCase(String.valueOf(side));
    }

    private static boolean bool(Object event, String methodName) {
        Object value = invoke(event, methodName);
        // Null or non-Boolean results read as false.
        return value instanceof Boolean bool && bool;
    }

    private static double number(Object event, String methodName) {
        Object value = invoke(event, methodName);
        // Clamps to zero or more with no upper bound: -4 gives 0, NaN gives 0 and 7.5 stays 7.5.
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? Math.max(0.0D, number.doubleValue()) : 0.0D;
    }

    /**
     * One-argument overload, used for getDamage(Vec3), with the same clamping and the same failure
     * result of 0.
     */
    private static double number(
            Object target,
            String methodName,
            Class<?> parameterType,
            Object argument
    ) {
        if (target == null || parameterType == null) {
            return 0.0D;
        }
        try {
            Method method = target.getClass().getMethod(methodName, parameterType);
            Object value = method.invoke(target, argument);
            return value instanceof Number number && Double.isFinite(number.doubleValue())
                    ? Math.max(0.0D, number.doubleValue())
                    : 0.0D;
        } catch (NoSuchMethodException
                 | IllegalAccessException
                 | InvocationTargetException exception) {
            if (FenvanexZeroConfig.DEBUG_LOGGING.get()) {
                FenvanexZero.LOGGER.debug(
                        "TaCZ method {}({}) failed on {}",
                        methodName,
                        parameterType.getSimpleName(),
                        target.getClass().getName(),
                        exception
                );
            }
            return 0.0D;
        }
    }

    private static String resource(Object event, String methodName) {
        Object value = invoke(event, methodName);
        // Returns "unknown" when the getter is missing or returns null, and the value's string
        // form otherwise.
        return value == null ? "unknown" : String.valueOf(value);
    }

    /**
     * Asks the item for getGunId(ItemStack) first; a null result or a missing method falls through
     * to the item's m_5524_() value.
     */
    private static String gunIdFromStack(Object rawStack) {
        if (!(rawStack instanceof ItemStack stack) || stack.m_41619_()) {
            return "unknown";
        }
        Object item = stack.m_41720_();
        try {
            Method getGunId = item.getClass().getMethod("getGunId", ItemStack.class);
            Object id = getGunId.invoke(item, stack);
            if (id instanceof net.minecraft.resources.ResourceLocation location) {
                return location.toString();
            }
            if (id != null) {
                return String.valueOf(id);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // Not a TaCZ gun item; fall back to the item's description id.
        }
        return stack.m_41720_().m_5524_();
    }

    private static void cancel(Object rawEvent) {
        // Only cancelable events are canceled; objects that are not Forge events are ignored.
        if (rawEvent instanceof net.minecraftforge.eventbus.api.Event event && event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    private static boolean isCanceled(Object rawEvent) {
        // An object that is not a Forge event is never treated as canceled.
        return rawEvent instanceof net.minecraftforge.eventbus.api.Event event && event.isCanceled();
    }

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private TaczCombatBridge() {
    }
}
