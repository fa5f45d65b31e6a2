/*
 * Holds four repair counts, one per kind of repair, and totalRepairs returns their sum.
 */
package com.fenvanex.zero.stability;

public record ClassSafetyResult(int restoredInventories, int fallbackClasses, int removedTaggedItems, int correctedStates) {
    public int totalRepairs() {
        return restoredInventories + fallbackClasses + removedTaggedItems + correctedStates;
    }
}
