/*
 * Reads per-item armor weight from Tactical Gear Rework's config class by reflection and turns a
 * summed weight into a capped movement penalty. Every public lookup calls initialize first, which
 * resolves the weight method once. weight and totalWeight fall back to 0 when the method is
 * missing. The penalty methods chain from fraction to percent to remaining speed.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.FenvanexZero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Bridges via reflection so Tactical Gear Rework remains optional.
 */
public final class TacticalGearBridge {
    public static final String MOD_ID = "caps_awim_tactical_gear_rework";
    private static final String CONFIG_CLASS =
            "net.mcreator.capsawimtacticalgearrework.config.ArmorWeightConfig";

    /**
     * Null until initialize links the method; available tests this, not the initialized flag.
     */
    private static volatile Method weightMethod;
    private static volatile boolean initialized;
    /**
     * Human-readable result of initialization, returned by status.
     */
    private static volatile String status = "not initialized";

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!IntegrationProbe.isLoaded(MOD_ID)) {
            status = "Tactical Gear Rework is not installed";
            return;
        }
        try {
            // false keeps the class's static initializers from running during lookup.
            Class<?> config = Class.forName(CONFIG_CLASS, false,
                    TacticalGearBridge.class.getClassLoader());
            weightMethod = config.getMethod("getWeightForItemStack", ItemStack.class);
            status = "armor weight API active";
            FenvanexZero.LOGGER.info("FenvanexZERO Tactical Gear bridge: {}", status);
        } catch (ReflectiveOperationException | LinkageError exception) {
            status = "weight API unavailable: " + exception.getClass().getSimpleName();
            FenvanexZero.LOGGER.warn("FenvanexZERO Tactical Gear bridge could not initialize",
                    exception);
        }
    }

    public static boolean available() {
        initialize();
        return weightMethod != null;
    }

    public static String status() {
        initialize();
        return status;
    }

    public static float weight(ItemStack stack) {
        initialize();
        // Returns zero for an unlinked method, a null stack, a stack for which m_41619_ is true, a
        // non-Number result or a failed call.
        if (weightMethod == null || stack == null || stack.m_41619_()) {
            return 0.0F;
        }
        try {
            Object value = weightMethod.invoke(null, stack);
            return value instanceof Number number ? number.floatValue() : 0.0F;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            return 0.0F;
        }
    }

    public static float totalWeight(List<ItemStack> stacks) {
        float result = 0.0F;
        if (stacks != null) {
            for (ItemStack stack : stacks) {
                result += weight(stack);
            }
        }
        // The clamp keeps negative item weights from giving a total below zero.
        return Math.max(0.0F, result);
    }

    /**
     * Clamps the total gear weight to a movement speed reduction.
     *
     * @return speed reduction fraction in the inclusive range [0.0,0.15]
     */
    public static float movementPenalty(float totalWeight) {
        return Math.min(0.15F, Math.max(0.0F, totalWeight));
    }

    /**
     * Rounded percent of the clamped penalty: a total of 0.123 gives 12, and any total of 0.15 or
     * more gives 15.
     */
    public static int movementPenaltyPercent(float totalWeight) {
        return Math.round(movementPenalty(totalWeight) * 100.0F);
    }

    /**
     * Remaining speed: 0.123 gives 100 - 12 = 88, and since the penalty is capped at 15 the result
     * is never below 85.
     */
    public static int effectiveSpeedPercent(float totalWeight) {
        return Math.max(0, 100 - movementPenaltyPercent(totalWeight));
    }

    private TacticalGearBridge() {
    }
}
