/*
 * Prices an armor repair as the damaged share of the full price, rounded up to a multiple of
 * PRICE_STEP and kept between MINIMUM_REPAIR_PRICE and the full price.
 */
package com.fenvanex.zero.buy;

public final class ArmorRepairRules {
    private static final int MINIMUM_REPAIR_PRICE = 100;
    private static final int PRICE_STEP = 50;

    public static int repairPrice(int fullArmorPrice, int damage, int maxDamage) {
        int safeFullPrice = Math.max(0, fullArmorPrice);
        if (safeFullPrice == 0) {
            return 0;
        }
        if (damage <= 0 || maxDamage <= 0) {
            return safeFullPrice;
        }

        // For a full price of 1000 with damage 3 of 8, 375 rounds up to 400. For a full price of
        // 600 with damage 1 of 8, 75 rounds up to 100, which also meets the minimum.
        double fraction = Math.min(1.0D, (double) damage / (double) maxDamage);
        int rawPrice = (int) Math.ceil((double) safeFullPrice * fraction);
        int rounded = roundUp(rawPrice, PRICE_STEP);
        return Math.min(safeFullPrice, Math.max(MINIMUM_REPAIR_PRICE, rounded));
    }

    private static int roundUp(int value, int step) {
        if (value <= 0) {
            return 0;
        }
        return ((value + step - 1) / step) * step;
    }

    private ArmorRepairRules() {
    }
}
