// Stand-in for TaCZ's gun index: one known gun of CommonAssetsManager, with its data.
package com.tacz.guns.resource;

public class GunIndex {
    private final GunData data;

    public GunIndex(GunData data) {
        this.data = data;
    }

    public GunData getGunData() {
        return data;
    }
}
