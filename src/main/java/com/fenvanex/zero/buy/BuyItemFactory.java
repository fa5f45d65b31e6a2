/*
 * Turns a shop definition into a BuyGrantPlan of stacks to hand out. create parses the
 * definition's type and branches on it. Registry items are looked up by id and split into stacks,
 * guns and ammo come from TaczLoadoutFactory, and throwables come from LrTacticalBridge. An
 * unknown item, armor with no slot, or an empty gun or throwable stack makes it return an empty
 * plan rather than a partial one. parseSlot and armorSlot pick the equipment slot for armor.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class BuyItemFactory {
    static BuyGrantPlan create(ShopItemDefinition item) {
        BuyItemType type = BuyItemType.parse(item.type());
        // parse returns null both for a null type and for unrecognised text, and each case gives
        // an empty plan.
        if (type == null) {
            return new BuyGrantPlan(List.of());
        }
        ArrayList<BuyGrantPlan.BuyGrant> grants = new ArrayList<>();

        switch (type) {
            case ARMOR, GRENADE, ITEM, EQUIPMENT -> {
                List<String> itemIds = item.resolvedItemIds();
                if (itemIds.isEmpty()) {
                    return new BuyGrantPlan(List.of());
                }

                // This is the label recorded on each grant. The default branch cannot be reached,
                // because the outer case admits only these four types.
                String equipmentType = switch (type) {
                    case ARMOR -> "armor";
                    case GRENADE -> "grenade";
                    case ITEM -> "item";
                    case EQUIPMENT -> "equipment";
                    default -> "equipment";
                };

                // These flags ensure that only the very first stack of the whole purchase requests
                // the preferred slot, and that only the first stack of each item carries the
                // equipment slot.
                boolean firstSource = true;
                for (String rawItemId : itemIds) {
                    ResourceLocation itemId = ResourceLocation.m_135820_(rawItemId);
                    // A single id that cannot be parsed or is not registered aborts the whole
                    // bundle, discarding the grants already built for earlier ids.
                    Item mcItem = itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId) ? null : ForgeRegistries.ITEMS.getValue(itemId);
                    if (mcItem == null) {
                        return new BuyGrantPlan(List.of());
                    }
                    // Armor takes its slot from the item's armor type when the item is an
                    // ArmorItem, and otherwise from the configured equipmentSlot; other types get
                    // no equipment slot.
                    EquipmentSlot equipmentSlot = type == BuyItemType.ARMOR
                            ? armorSlot(mcItem, item.equipmentSlot())
                            : null;
                    if (type == BuyItemType.ARMOR && equipmentSlot == null) {
                        return new BuyGrantPlan(List.of());
                    }

                    // Bundles of several items grant one of each; a single item honours the configured count.
                    int remaining = itemIds.size() > 1 ? 1 : item.safeCount();
                    boolean firstStack = true;
                    while (remaining > 0) {
                        ItemStack stack = new ItemStack(mcItem);
                        // Splits the count into stacks no larger than what m_41741_ reports for a
                        // fresh stack, with a floor of 1. For example, a count of 100 with a
                        // reported size of 64 grants 64 and then 36.
                        int count = Math.min(remaining, Math.max(1, stack.m_41741_()));
                        stack.m_41764_(count);
                        grants.add(new BuyGrantPlan.BuyGrant(
                                stack,
                                firstSource && firstStack ? item.safePreferredSlot() : -1,
                                firstStack ? equipmentSlot : null,
                                equipmentType
                        ));
                        remaining -= count;
                        firstStack = false;
                    }
                    firstSource = false;
                }
            }
            case TACZ_GUN -> {
                // The third argument is true only when the category normalizes to "snipers".
                ItemStack gun = TaczLoadoutFactory.createGun(item.resolvedGunId(), item.defaultAmmo(), "snipers".equals(BuyRules.normalize(item.category())), true);
                if (gun.m_41619_()) {
                    return new BuyGrantPlan(List.of());
                }
                // Pistols always request slot 1, whatever slot is configured; other categories use
                // safePreferredSlot.
                int weaponSlot = "pistols".equals(BuyRules.normalize(item.category()))
                        ? 1
                        : item.safePreferredSlot();
                grants.add(new BuyGrantPlan.BuyGrant(gun, weaponSlot, null, "weapon"));
                // Reserve ammo stacks follow the gun and never request a slot. An empty reserve
                // list still leaves the gun grant in place.
                for (ItemStack ammo : TaczLoadoutFactory.createReserveAmmo(item.resolvedGunId(), item.reserveAmmo())) {
                    grants.add(new BuyGrantPlan.BuyGrant(ammo, -1, null, "ammo"));
                }
            }
            case TACZ_AMMO -> {
                // Uses reserveAmmo when it is positive, and otherwise defaultAmmo with a floor of
                // 1. A reserve of 0 with a default of 30 gives 30, and both at 0 gives 1.
                int reserve = item.reserveAmmo() > 0 ? item.reserveAmmo() : Math.max(1, item.defaultAmmo());
                for (ItemStack ammo : TaczLoadoutFactory.createReserveAmmo(item.resolvedGunId(), reserve)) {
                    grants.add(new BuyGrantPlan.BuyGrant(ammo, -1, null, "ammo"));
                }
            }
            case LRTACTICAL_THROWABLE -> {
                // The configured count goes into a single throwable stack, and no splitting is
                // done here.
                ItemStack throwable = LrTacticalBridge.createThrowable(item.resolvedSourceId(), item.safeCount());
                if (throwable.m_41619_()) {
                    return new BuyGrantPlan(List.of());
                }
                grants.add(new BuyGrantPlan.BuyGrant(throwable, item.safePreferredSlot(), null, "grenade"));
            }
        }

        return new BuyGrantPlan(grants);
    }

    /**
     * Accepts the names and aliases below, ignoring case and surrounding spaces; blank, null or
     * unrecognised text gives null.
     */
    static EquipmentSlot parseSlot(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "head", "helmet" -> EquipmentSlot.HEAD;
            case "chest", "chestplate", "body" -> EquipmentSlot.CHEST;
            case "legs", "leggings" -> EquipmentSlot.LEGS;
            case "feet", "boots" -> EquipmentSlot.FEET;
            case "offhand", "off_hand" -> EquipmentSlot.OFFHAND;
            case "mainhand", "main_hand" -> EquipmentSlot.MAINHAND;
            default -> null;
        };
    }

    /**
     * An ArmorItem's own type wins over the configured slot, so a mismatched config cannot move a
     * helmet to the feet.
     */
    private static EquipmentSlot armorSlot(Item item, String explicitSlot) {
        if (item instanceof ArmorItem armorItem) {
            return switch (armorItem.m_266204_()) {
                case HELMET -> EquipmentSlot.HEAD;
                case CHESTPLATE -> EquipmentSlot.CHEST;
                case LEGGINGS -> EquipmentSlot.LEGS;
                case BOOTS -> EquipmentSlot.FEET;
            };
        }
        return parseSlot(explicitSlot);
    }

    private BuyItemFactory() {
    }
}
