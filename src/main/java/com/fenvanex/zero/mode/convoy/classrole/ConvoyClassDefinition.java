/*
 * Immutable Convoy class definition whose compact constructor normalizes every component when the
 * record is created. Ids, categories and tags are trimmed and lower-cased with Locale.ROOT, and
 * missing parts get defaults. Health and speed are clamped into fixed ranges. The normalized
 * record can then build a resolved loadout and report its speed as a whole percentage and penalty.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.playerclass.ClassArmorDefinition;
import com.fenvanex.zero.playerclass.ClassBalanceDefinition;
import com.fenvanex.zero.playerclass.ClassExtraItemDefinition;
import com.fenvanex.zero.playerclass.ClassParkourDefinition;
import com.fenvanex.zero.playerclass.ClassPresentationDefinition;
import com.fenvanex.zero.playerclass.ClassResolvedLoadout;
import com.fenvanex.zero.playerclass.ClassWeaponDefinition;

import java.util.List;
import java.util.Locale;

public record ConvoyClassDefinition(
    int schemaVersion,
    String id,
    String displayName,
    String description,
    boolean enabled,
    boolean defaultClass,
    String category,
    ClassArmorDefinition armor,
    ClassWeaponDefinition primaryWeapon,
    ClassWeaponDefinition secondaryWeapon,
    List<ClassExtraItemDefinition> items,
    ClassPresentationDefinition presentation,
    ClassBalanceDefinition balance,
    ClassParkourDefinition parkour,
    double maxHealth,
    double movementMultiplier,
    List<String> tags
) {
    public ConvoyClassDefinition {
        id = normalize(id);
        // Relies on id being normalized on the line before. A blank display name falls back to
        // that id, and the presentation default below uses it too.
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        description = description == null ? "" : description.trim();
        category = normalize(category);
        // Runs after normalization, so whitespace-only categories also become "combat".
        if (category.isBlank()) category = "combat";
        armor = armor == null ? new ClassArmorDefinition("", "", "", "") : armor;
        primaryWeapon = primaryWeapon == null ? new ClassWeaponDefinition("", 0, 0, 0) : primaryWeapon;
        secondaryWeapon = secondaryWeapon == null ? new ClassWeaponDefinition("", 0, 0, 1) : secondaryWeapon;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on null elements.
        items = items == null ? List.of() : List.copyOf(items);
        presentation = presentation == null ? ClassPresentationDefinition.defaults(id) : presentation;
        balance = balance == null ? ClassBalanceDefinition.unlimited() : balance;
        parkour = parkour == null ? ClassParkourDefinition.full() : parkour;
        // Zero or negative means unset and becomes 20. Other values are clamped to 10..40, so 50
        // becomes 40 and 5 becomes 10.
        maxHealth = clamp(maxHealth <= 0.0D ? 20.0D : maxHealth, 10.0D, 40.0D);
        movementMultiplier = clamp(
            movementMultiplier <= 0.0D ? 1.0D : movementMultiplier,
            0.70D,
            1.30D
        );
        // Null tags normalize to blank and are dropped. Duplicates are removed after lower-casing,
        // so " Fast" and "fast" leave one tag.
        tags = tags == null ? List.of() : tags.stream()
            .map(ConvoyClassDefinition::normalize)
            .filter(value -> !value.isBlank())
            .distinct()
            .toList();
    }

    public ClassResolvedLoadout loadout() {
        return new ClassResolvedLoadout(
            armor,
            primaryWeapon,
            secondaryWeapon,
            items,
            false
        );
    }

    public int effectiveSpeedPercent() {
        // A multiplier of 0.85 gives 85, and the clamp keeps this within 70..130.
        return (int) Math.round(movementMultiplier * 100.0D);
    }

    public int movementPenaltyPercent() {
        // 85 percent gives a penalty of 15. Faster-than-normal classes report 0, not a negative
        // value.
        return Math.max(0, 100 - effectiveSpeedPercent());
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String normalize(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
