/*
 * Names the kinds of shop entry the buy code handles, each matched by a lowercase id. parse trims
 * and lowercases its input and returns null for null or unmatched text, which BuyItemFactory turns
 * into an empty grant plan.
 */
package com.fenvanex.zero.buy;

import java.util.Locale;

public enum BuyItemType {
    TACZ_GUN("tacz_gun"),
    TACZ_AMMO("tacz_ammo"),
    LRTACTICAL_THROWABLE("lrtactical_throwable"),
    ARMOR("armor"),
    GRENADE("grenade"),
    ITEM("item"),
    EQUIPMENT("equipment");

    private final String id;

    BuyItemType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static BuyItemType parse(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (BuyItemType type : values()) {
            if (type.id.equals(normalized)) {
                return type;
            }
        }
        return null;
    }
}
