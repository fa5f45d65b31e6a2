/*
 * Links ParCool's stamina accessors and native HUD render event by reflection, so the combat HUD
 * can show stamina and hide the native bar. initialize resolves the stamina methods first and only
 * then hooks the HUD event, so the hook never works without a reader. read returns a clamped
 * StaminaSnapshot. Any read failure turns the reader off, which through nativeHudHookReady also
 * stops onNativeHudRender from cancelling the native HUD.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.hud.HudSnapshot;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Reads ParCool's stamina through reflection and suppresses its native HUD while the combat HUD
 * replaces it.
 */
public final class ParCoolHudBridge {
    private static final String STAMINA_CLASS = "com.alrex.parcool.common.capability.IStamina";
    private static final String[] HUD_EVENT_CLASSES = {
            "com.alrex.parcool.api.client.gui.ParCoolHUDEvent$RenderEvent",
            "com.alrex.parcool.api.client.gui.ParCoolHUDRenderEvent"
    };
    /**
     * Keeps the read-failure warning to one log line.
     */
    private static final AtomicBoolean READ_FAILURE_REPORTED = new AtomicBoolean();

    private static boolean initialized;
    private static boolean readerReady;
    private static boolean nativeHudHookReady;
    private static Method staminaGet;
    private static Method currentGet;
    private static Method maximumGet;
    private static Method exhaustedGet;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!IntegrationProbe.isLoaded("parcool")) {
            FenvanexZero.LOGGER.info("ParCool HUD bridge inactive: parcool is not loaded");
            return;
        }

        try {
            Class<?> staminaType = Class.forName(STAMINA_CLASS);
            staminaGet = staminaType.getMethod("get", Player.class);
            currentGet = staminaType.getMethod("get");
            maximumGet = staminaType.getMethod("getActualMaxStamina");
            exhaustedGet = staminaType.getMethod("isExhausted");
            readerReady = true;
        } catch (Throwable throwable) {
            FenvanexZero.LOGGER.warn("ParCool stamina API could not be linked; native HUD remains active",
                    throwable);
            return;
        }

        // Stops at the first class that registers, so at most one HUD listener is added; a stamina
        // link failure above returns before this loop runs.
        for (String className : HUD_EVENT_CLASSES) {
            try {
                Class<?> raw = Class.forName(className);
                if (!Event.class.isAssignableFrom(raw)) {
                    continue;
                }

                @SuppressWarnings("unchecked")
                Consumer<Event> listener = ParCoolHudBridge::onNativeHudRender;
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, (Class) raw,
                        listener);
                nativeHudHookReady = true;
                break;
            } catch (ClassNotFoundException ignored) {
                // Optional event types that are absent are skipped.
            } catch (Throwable throwable) {
                FenvanexZero.LOGGER.warn("Unable to register optional ParCool HUD event {}",
                        className, throwable);
            }
        }
        FenvanexZero.LOGGER.info("ParCool HUD bridge active (stamina={}, nativeHudHook={})",
                readerReady, nativeHudHookReady);
    }

    public static Optional<StaminaSnapshot> read(LocalPlayer player) {
        if (!readerReady || player == null) {
            return Optional.empty();
        }
        try {
            // get(Player) is invoked with a null target, so it must be static; a null result gives
            // no snapshot.
            Object stamina = staminaGet.invoke(null, player);
            if (stamina == null) {
                return Optional.empty();
            }
            int current = number(currentGet.invoke(stamina));
            int maximum = number(maximumGet.invoke(stamina));
            boolean exhausted = Boolean.TRUE.equals(exhaustedGet.invoke(stamina));
            // A non-positive maximum gives no snapshot, including a non-Number result that
            // number() turns into 0. current is clamped into [0, maximum], so 120 of 100 becomes
            // 100 and -5 becomes 0.
            if (maximum <= 0) {
                return Optional.empty();
            }
            return Optional.of(new StaminaSnapshot(Math.max(0, Math.min(current, maximum)), maximum,
                    exhausted));
        } catch (Throwable throwable) {
            if (READ_FAILURE_REPORTED.compareAndSet(false, true)) {
                FenvanexZero.LOGGER.warn("ParCool stamina could not be read; its native HUD will be kept",
                        throwable);
            }
            // Disabling is permanent because initialize never runs again; it also makes
            // nativeHudHookReady false, so the native HUD is drawn again.
            readerReady = false;
            return Optional.empty();
        }
    }

    public static boolean nativeHudHookReady() {
        return nativeHudHookReady && readerReady;
    }

    /**
     * Cancels only when reader and hook are both ready, the event can be cancelled and
     * shouldReplaceNativeHud agrees.
     */
    private static void onNativeHudRender(Event event) {
        if (!nativeHudHookReady() || !event.isCancelable()) {
            return;
        }
        if (!shouldReplaceNativeHud()) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * All three config switches must be on, and the HUD snapshot must be visible, not spectating
     * and tied to a non-blank match id.
     */
    private static boolean shouldReplaceNativeHud() {
        if (!EffectiveClientConfig.replaceVanillaHud()
                || !EffectiveClientConfig.showCombatVitals()
                || !EffectiveClientConfig.showParCoolEnergy()) {
            return false;
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        return snapshot != null
                && snapshot.visible()
                && !snapshot.spectator()
                && !snapshot.matchId().isBlank();
    }

    private static int number(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    public record StaminaSnapshot(int current, int maximum, boolean exhausted) {
        /**
         * The ratio is clamped to [0,1], so 30 of 120 gives 0.25 and a zero maximum gives 0.
         */
        public float fraction() {
            return maximum <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) current / maximum));
        }
    }

    private ParCoolHudBridge() {
    }
}
