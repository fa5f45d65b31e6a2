/*
 * Two ability channels, each with an integer network id; fromNetworkId maps 1 to ALTERNATE and any
 * other value, including unknown ones, to PRIMARY.
 */
package com.fenvanex.zero.mode.convoy.classrole;

public enum ConvoyAbilityChannel {
    PRIMARY(0),
    ALTERNATE(1);

    private final int networkId;

    private ConvoyAbilityChannel(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return this.networkId;
    }

    public static ConvoyAbilityChannel fromNetworkId(int value) {
        return value == 1 ? ALTERNATE : PRIMARY;
    }
}
