/*
 * Holds this package's recovery seed speed constant, and the private constructor prevents
 * instances.
 */
package com.fenvanex.zero.mode.convoy.create;

final class ConvoyReliabilityBridgeRules {
    static final double RECOVERY_SEED_SPEED = 0.02D;

    private ConvoyReliabilityBridgeRules() {
    }
}
