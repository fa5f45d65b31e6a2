/*
 * Immutable snapshot of a train's state: whether it is available and loaded, its dimension, core
 * position, actual speed, name, carriage id and a free-text detail.
 */
package com.fenvanex.zero.mode.convoy.create;

import net.minecraft.world.phys.Vec3;

public record ConvoyTrainTelemetry(
        boolean available,
        boolean loaded,
        String dimension,
        Vec3 worldCore,
        double actualSpeed,
        String trainName,
        String carriageEntityId,
        String detail) {
    /**
     * Each of the five reference components is replaced by an empty string or the zero vector when
     * null, so callers can read them without null checks.
     */
    public ConvoyTrainTelemetry {
        dimension = dimension == null ? "" : dimension;
        worldCore = worldCore == null ? Vec3.f_82478_ : worldCore;
        trainName = trainName == null ? "" : trainName;
        carriageEntityId = carriageEntityId == null ? "" : carriageEntityId;
        detail = detail == null ? "" : detail;
    }

    /**
     * Builds the unavailable, unloaded case with zero speed and blank fields, keeping only the
     * reason in detail; a null detail still becomes empty through the constructor.
     */
    public static ConvoyTrainTelemetry missing(String detail) {
        return new ConvoyTrainTelemetry(false, false, "", Vec3.f_82478_, 0.0D, "", "", detail);
    }
}
