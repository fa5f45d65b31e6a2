/*
 * Gates ParCool parkour actions by a per-action Decision and enforces caps on limited ones.
 * initialize registers handle for whichever listed event classes exist. Each event is read
 * reflectively for its player and action, and a Decision comes from ModeEquipmentManager for a
 * ServerPlayer, from ClientParkourPolicyState when m_9236_().f_46443_ is set, and is ALLOW
 * otherwise. Try events may be cancelled, and lifecycle events go to CompetitiveMovementManager on
 * the server. On the client, lifecycle events drive CLIENT_LIMITED, which holds per-player start
 * tick, origin and stop flag until a finish, a cancel or clearClientState.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.client.playerclass.ClientParkourPolicyState;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.movement.CompetitiveMovementManager;
import com.fenvanex.zero.movement.ParCoolBridgeRules;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Applies parkour rules to ParCool actions. The optional ParCool events are registered by class
 * name; event types that are not present are skipped.
 */
public final class ParCoolClassRestrictionBridge {
    /**
     * Several namings of the same events are listed; each is loaded by name, a missing one is
     * skipped, and more than one may register at once.
     */
    private static final String[] EVENT_CLASSES = {
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$TryToStartEvent",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$TryToStart",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$TryToContinueEvent",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$TryToContinue",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Start$Pre",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Start$Post",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Finish$Pre",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Finish$Post",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Tick$Pre",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$Tick$Post",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$StartEvent",
            "com.alrex.parcool.api.unstable.action.ParCoolActionEvent$StopEvent"
    };

    /**
     * invokeFirst tries these in order and stops at the first public no-argument method, so
     * getPlayer wins over getEntity when both exist.
     */
    private static final String[] PLAYER_METHODS = {"getPlayer", "getEntity"};
    private static final String[] ACTION_METHODS = {"getAction", "getActionType"};
    /**
     * Holds event class name plus reason for failures already logged, so each distinct failure
     * warns once; a reason carrying a varying message adds a new key each time.
     */
    private static final Set<String> REPORTED_SIGNATURES = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the player's UUID from m_20148_; entries are replaced, not mutated, because
     * ClientLimitedState is immutable.
     */
    private static final Map<UUID, ClientLimitedState> CLIENT_LIMITED = new ConcurrentHashMap<>();

    private static boolean initialized;
    private static boolean available;

    /**
     * initialized is set before the ParCool check, so a missing mod or failed registrations are
     * never retried. available ends true only if at least one event class registered.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!IntegrationProbe.isLoaded("parcool")) {
            FenvanexZero.LOGGER.info("ParCool movement bridge inactive: parcool is not loaded");
            return;
        }

        int registered = 0;
        for (String className : EVENT_CLASSES) {
            try {
                Class<?> raw = Class.forName(className);
                if (!Event.class.isAssignableFrom(raw)) {
                    continue;
                }

                // Raw types let one Consumer<Event> be registered for a class known only at
                // runtime; HIGHEST runs it before normal listeners, and false means
                // already-cancelled events are not delivered.
                Class eventType = raw;
                Consumer listener = (Consumer<Event>) ParCoolClassRestrictionBridge::handle;
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, eventType,
                        listener);
                registered++;
            } catch (ClassNotFoundException ignored) {
                // The event type is absent in the installed ParCool API.
            } catch (Throwable throwable) {
                FenvanexZero.LOGGER.warn("Unable to register optional ParCool event {}",
                        className, throwable);
            }
        }

        available = registered > 0;
        FenvanexZero.LOGGER.info("ParCool movement bridge {} ({} event types)",
                available ? "active" : "inactive", registered);
    }

    public static boolean available() {
        return available;
    }

    public static void clearClientState() {
        CLIENT_LIMITED.clear();
    }

    /**
     * Every failure, including exceptions from the managers it calls, is caught and logged once
     * per event class and reason, so nothing propagates out of the listener.
     */
    private static void handle(Event event) {
        try {
            Object playerValue = invokeFirst(event, PLAYER_METHODS);
            Object action = invokeFirst(event, ACTION_METHODS);
            if (!(playerValue instanceof Player player) || action == null) {
                reportSignatureOnce(event, "missing player/action accessor");
                return;
            }
            // The action object's simple class name, not its state, selects the rule.
            String actionName = action.getClass().getSimpleName();
            ParCoolBridgeRules.Decision decision;
            if (player instanceof ServerPlayer serverPlayer) {
                decision = ModeEquipmentManager.get().parkourDecision(serverPlayer, actionName);
            } else if (player.m_9236_().f_46443_) {
                decision = ClientParkourPolicyState.decision(actionName);
            } else {
                decision = ParCoolBridgeRules.Decision.ALLOW;
            }

            EventKind kind = EventKind.from(event.getClass().getName());
            if (kind.tryEvent) {
                // A running limited action is stopped only on TRY_CONTINUE: on the server when
                // CompetitiveMovementManager says so, on the client once enforceClientLimited has
                // set the stop flag.
                boolean stopLimited = player instanceof ServerPlayer serverPlayer
                        && kind == EventKind.TRY_CONTINUE
                        && decision == ParCoolBridgeRules.Decision.LIMITED
                        && CompetitiveMovementManager.shouldStopParCoolAction(serverPlayer, actionName);
                boolean stopClientLimited = player.m_9236_().f_46443_
                        && kind == EventKind.TRY_CONTINUE
                        && decision == ParCoolBridgeRules.Decision.LIMITED
                        && shouldStopClientLimited(player, actionName);
                // A non-cancelable event is never cancelled and fires no blocked or replacement
                // callback; it falls through to the intent or client-start branch instead.
                if ((decision.blocksNativeAction() || stopLimited || stopClientLimited)
                        && event.isCancelable()) {
                    event.setCanceled(true);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // Only REPLACE on a TRY_START counts as a replacement; any other
                        // cancellation is reported as blocked.
                        if (decision == ParCoolBridgeRules.Decision.REPLACE
                                && kind == EventKind.TRY_START) {
                            CompetitiveMovementManager.onReplacementParCoolAction(serverPlayer, actionName);
                        } else {
                            CompetitiveMovementManager.onBlockedParCoolAction(serverPlayer, actionName);
                        }
                    } else if (player.m_9236_().f_46443_) {
                        CLIENT_LIMITED.remove(player.m_20148_());
                    }
                } else if (player instanceof ServerPlayer serverPlayer) {
                    CompetitiveMovementManager.onParCoolActionIntent(serverPlayer, actionName,
                            decision);
                } else if (player.m_9236_().f_46443_
                        && decision == ParCoolBridgeRules.Decision.LIMITED
                        && kind == EventKind.TRY_START) {
                    // forceRestart true means a repeated TRY_START for the same action resets
                    // origin and start tick unless the state was created this tick.
                    beginClientLimited(player, actionName, true);
                }
                return;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                switch (kind) {
                    case START -> CompetitiveMovementManager.onParCoolActionStarted(serverPlayer,
                            actionName, decision);
                    case TICK -> CompetitiveMovementManager.onParCoolActionTick(serverPlayer,
                            actionName, decision);
                    case FINISH -> CompetitiveMovementManager.onParCoolActionFinished(serverPlayer,
                            actionName);
                    default -> {
                    }
                }
            } else if (player.m_9236_().f_46443_) {
                handleClientLifecycle(player, actionName, decision, kind);
            }
        } catch (ReflectiveOperationException exception) {
            reportSignatureOnce(event,
                    exception.getClass().getSimpleName() + ": " + exception.getMessage());
        } catch (Throwable throwable) {
            reportSignatureOnce(event,
                    throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * FINISH clears state for any decision. START creates state without restarting it, and START
     * and TICK both enforce the caps, so the first tick is checked as well.
     */
    private static void handleClientLifecycle(Player player, String actionName,
                                              ParCoolBridgeRules.Decision decision, EventKind kind) {
        if (kind == EventKind.FINISH) {
            CLIENT_LIMITED.remove(player.m_20148_());
            return;
        }
        if (decision != ParCoolBridgeRules.Decision.LIMITED) {
            return;
        }
        if (kind == EventKind.START) {
            beginClientLimited(player, actionName, false);
        }
        if (kind == EventKind.START || kind == EventKind.TICK) {
            enforceClientLimited(player, actionName);
        }
    }

    /**
     * compute keeps the existing state when it is for the same normalized action and either
     * forceRestart is false or it began this tick. Otherwise it stores a new state with the
     * current position as origin, the current tick and stop cleared. A blank normalized name
     * changes nothing.
     */
    private static void beginClientLimited(Player player, String actionName, boolean forceRestart) {
        String normalized = ParCoolBridgeRules.normalize(actionName);
        if (normalized.isBlank()) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        CLIENT_LIMITED.compute(player.m_20148_(), (id, existing) -> {
            if (existing != null
                    && normalized.equals(existing.action)
                    && (!forceRestart || existing.startTick == now)) {
                return existing;
            }
            return new ClientLimitedState(normalized, player.m_20182_(), now, false);
        });
    }

    /**
     * True only after the flag was set for the same normalized action, so one action's flag never
     * stops a different one.
     */
    private static boolean shouldStopClientLimited(Player player, String actionName) {
        ClientLimitedState state = CLIENT_LIMITED.get(player.m_20148_());
        return state != null && state.stop
                && ParCoolBridgeRules.normalize(actionName).equals(state.action);
    }

    /**
     * Any of these sets stop: ticks since start above maximumTicks, horizontal or upward speed
     * more than 15% over its cap, or horizontal distance from origin above totalDistance. Speeds
     * over a cap but within 15% are only clamped. Stop starts from state.stop, so it never goes
     * back to false.
     */
    private static void enforceClientLimited(Player player, String actionName) {
        beginClientLimited(player, actionName, false);
        ClientLimitedState state = CLIENT_LIMITED.get(player.m_20148_());
        if (state == null) {
            return;
        }
        ParCoolBridgeRules.Limits limits = ParCoolBridgeRules.limits(state.action);
        long now = player.m_9236_().m_46467_();
        boolean stop = state.stop || now - state.startTick > limits.maximumTicks();
        Vec3 movement = player.m_20184_();
        double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        double x = movement.f_82479_;
        double z = movement.f_82481_;
        // Scaling keeps direction: with a cap of 0.5 and motion x 0.6, z 0.8, horizontal is 1.0
        // and scale 0.5 gives x 0.3, z 0.4. Since 1.0 exceeds 0.575 the action is also stopped.
        // The 1.0e-6 guard avoids dividing by a near-zero length.
        if (horizontal > limits.horizontalSpeed() && horizontal > 1.0e-6) {
            double scale = limits.horizontalSpeed() / horizontal;
            x *= scale;
            z *= scale;
            if (horizontal > limits.horizontalSpeed() * 1.15) {
                stop = true;
            }
        }
        // min caps rising motion and leaves lower values, such as falling, unchanged.
        double y = Math.min(movement.f_82480_, limits.upwardSpeed());
        if (movement.f_82480_ > limits.upwardSpeed() * 1.15) {
            stop = true;
        }
        if (x != movement.f_82479_ || y != movement.f_82480_ || z != movement.f_82481_) {
            player.m_20334_(x, y, z);
        }
        // Distance ignores height and is measured from where the limited state began.
        Vec3 delta = player.m_20182_().m_82546_(state.origin);
        double travelled = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        if (travelled > limits.totalDistance()) {
            stop = true;
        }
        if (stop != state.stop) {
            CLIENT_LIMITED.put(player.m_20148_(),
                    new ClientLimitedState(state.action, state.origin, state.startTick, stop));
        }
    }

    /**
     * An exception thrown by an accessor that was found propagates rather than trying the next
     * name. If no name resolves, the last NoSuchMethodException is rethrown, or a new one naming
     * the class for an empty list.
     */
    private static Object invokeFirst(Object target, String[] methodNames)
            throws ReflectiveOperationException {
        ReflectiveOperationException last = null;
        for (String methodName : methodNames) {
            try {
                Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (NoSuchMethodException exception) {
                last = exception;
            }
        }
        throw last == null
                ? new NoSuchMethodException(target.getClass().getName())
                : last;
    }

    private static void reportSignatureOnce(Event event, String reason) {
        String key = event.getClass().getName() + "|" + reason;
        if (REPORTED_SIGNATURES.add(key)) {
            FenvanexZero.LOGGER.warn("ParCool movement event {} could not be inspected: {}",
                    event.getClass().getName(), reason);
        }
    }

    /**
     * One limited action: normalized name, position and tick when it began, and whether its next
     * TRY_CONTINUE must be cancelled.
     */
    private static final class ClientLimitedState {
        private final String action;
        private final Vec3 origin;
        private final long startTick;
        private final boolean stop;

        private ClientLimitedState(String action, Vec3 origin, long startTick, boolean stop) {
            this.action = action;
            this.origin = origin;
            this.startTick = startTick;
            this.stop = stop;
        }
    }

    private enum EventKind {
        TRY_START(true),
        TRY_CONTINUE(true),
        START(false),
        TICK(false),
        FINISH(false),
        UNKNOWN(false);

        private final boolean tryEvent;
        EventKind(boolean tryEvent) {
            this.tryEvent = tryEvent;
        }

        /**
         * TryToStart is tested first because ParCoolActionEvent$TryToStartEvent also ends with
         * StartEvent and would otherwise become START. Pre and Post variants share a kind.
         */
        private static EventKind from(String className) {
            if (className == null) {
                return UNKNOWN;
            }
            if (className.contains("TryToStart")) {
                return TRY_START;
            }
            if (className.contains("TryToContinue")) {
                return TRY_CONTINUE;
            }
            if (className.contains("$Start") || className.endsWith("StartEvent")) {
                return START;
            }
            if (className.contains("$Finish") || className.endsWith("StopEvent")) {
                return FINISH;
            }
            if (className.contains("$Tick")) {
                return TICK;
            }
            return UNKNOWN;
        }
    }

    private ParCoolClassRestrictionBridge() {
    }
}
