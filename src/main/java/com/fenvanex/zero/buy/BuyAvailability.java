/*
 * Reports whether a shop entry can be bought, with a reason text that is never null and empty when
 * allowed, and an owned count clamped to at least zero.
 */
package com.fenvanex.zero.buy;

public record BuyAvailability(boolean selectable, String reason, int owned) {
    public BuyAvailability {
        reason = reason == null ? "" : reason;
        owned = Math.max(0, owned);
    }

    public static BuyAvailability allowed(int owned) {
        return new BuyAvailability(true, "", owned);
    }

    public static BuyAvailability blocked(String reason, int owned) {
        return new BuyAvailability(false, reason, owned);
    }
}
