// Stand-in for TaCZ's com.tacz.guns.api.GunProperties: the gun properties that the property cache holds.
package com.tacz.guns.api;

public final class GunProperties {
    /** The spread of a shot for each stance: a Map of InaccuracyType to Float. */
    public static final GunProperty INACCURACY = new GunProperty("inaccuracy");

    private GunProperties() {
    }
}
