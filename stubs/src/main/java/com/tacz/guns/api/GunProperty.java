// Stand-in for TaCZ's com.tacz.guns.api.GunProperty: the key of one property in a gun's property cache.
package com.tacz.guns.api;

public final class GunProperty {
    private final String name;

    public GunProperty(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
