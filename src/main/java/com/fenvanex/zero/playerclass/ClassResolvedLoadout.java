/*
 * Holds the armor, weapons and extra items a player actually receives, plus whether a team
 * override produced them. A null armor becomes empty armor, a null primary becomes an empty weapon
 * in slot 0, a null secondary becomes an empty weapon in slot 1, and null items become an empty
 * list.
 */
package com.fenvanex.zero.playerclass;

import java.util.List;

public record ClassResolvedLoadout(ClassArmorDefinition armor,
        ClassWeaponDefinition primaryWeapon,
        ClassWeaponDefinition secondaryWeapon,
        List<ClassExtraItemDefinition> items,
        boolean teamVariant) {

    public ClassResolvedLoadout {
        armor = armor == null ? new ClassArmorDefinition("", "", "", "") : armor;
        primaryWeapon = primaryWeapon == null
                ? new ClassWeaponDefinition("", 0, 0, 0)
                : primaryWeapon;
        secondaryWeapon = secondaryWeapon == null
                ? new ClassWeaponDefinition("", 0, 0, 1)
                : secondaryWeapon;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // show here.
        items = items == null ? List.of() : List.copyOf(items);
    }
}
