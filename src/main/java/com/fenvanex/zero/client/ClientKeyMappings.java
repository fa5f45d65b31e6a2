/*
 * Declares the mod's six key bindings, each with a translation key, a default key code and the
 * shared "key.categories.lozariszero" category. ClientModEvents registers them, and
 * ClientInputEvents polls them during client ticks.
 */
package com.fenvanex.zero.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class ClientKeyMappings {
    /**
     * Static constants make the registered objects and the objects polled by ClientInputEvents the
     * same instances, so registration and input handling stay in step.
     */
    public static final KeyMapping OPEN_CLASS_MENU = new KeyMapping(
            "key.lozariszero.open_class_menu",
            InputConstants.Type.KEYSYM,
            71,
            "key.categories.lozariszero");

    public static final KeyMapping CLASS_ABILITY_PRIMARY = new KeyMapping(
            "key.lozariszero.class_ability_primary",
            InputConstants.Type.KEYSYM,
            86,
            "key.categories.lozariszero");

    public static final KeyMapping CLASS_ABILITY_ALTERNATE = new KeyMapping(
            "key.lozariszero.class_ability_alternate",
            InputConstants.Type.KEYSYM,
            66,
            "key.categories.lozariszero");

    public static final KeyMapping ENGINEER_ROTATE = new KeyMapping(
            "key.lozariszero.engineer_rotate",
            InputConstants.Type.KEYSYM,
            82,
            "key.categories.lozariszero");

    public static final KeyMapping SPECTATE_PREVIOUS = new KeyMapping(
            "key.lozariszero.spectate_previous",
            InputConstants.Type.KEYSYM,
            91,
            "key.categories.lozariszero");

    public static final KeyMapping SPECTATE_NEXT = new KeyMapping(
            "key.lozariszero.spectate_next",
            InputConstants.Type.KEYSYM,
            93,
            "key.categories.lozariszero");

    private ClientKeyMappings() {
    }
}
