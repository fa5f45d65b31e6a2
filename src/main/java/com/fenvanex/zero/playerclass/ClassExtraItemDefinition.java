/*
 * One extra class item, with its id normalized, its count at least 1 and its slot bounded.
 */
package com.fenvanex.zero.playerclass;

import java.util.Locale;

public record ClassExtraItemDefinition(String itemId, int count, int slot) {

    public ClassExtraItemDefinition {
        itemId = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        count = Math.max(1, count);
        // The slot is held to -1–35, so -5 becomes -1 and 40 becomes 35.
        slot = Math.max(-1, Math.min(35, slot));
    }
}
