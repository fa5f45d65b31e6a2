/*
 * Describes a per-team override of a class loadout, where any null part means the base class value
 * is inherited. resolve merges the override over a PlayerClassDefinition and flags the result as a
 * team variant.
 */
package com.fenvanex.zero.playerclass;

import java.util.List;

public record ClassTeamLoadoutDefinition(ClassArmorDefinition armor,
        ClassWeaponDefinition primaryWeapon,
        ClassWeaponDefinition secondaryWeapon,
        List<ClassExtraItemDefinition> items) {

    public ClassTeamLoadoutDefinition {
        // Null is kept rather than turned into an empty list because null means inherit the base
        // items, while an empty list gives no items.
        items = items == null ? null : List.copyOf(items);
    }

    public ClassResolvedLoadout resolve(PlayerClassDefinition base) {
        return new ClassResolvedLoadout(
                armor == null ? base.armor() : armor,
                primaryWeapon == null ? base.primaryWeapon() : primaryWeapon,
                secondaryWeapon == null ? base.secondaryWeapon() : secondaryWeapon,
                items == null ? base.items() : items,
                true);
    }
}
