/*
 * Immutable record that links a train and one carriage, by UUID, to a dimension, carriage index,
 * name and a core position kept both in carriage-local and in world coordinates.
 */
package com.fenvanex.zero.mode.convoy.create;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record ConvoyTrainBinding(
        UUID trainId,
        UUID carriageEntityId,
        String dimension,
        int carriageIndex,
        String trainName,
        BlockPos localCore,
        Vec3 worldCore,
        boolean coreLocated) {
    /**
     * Null strings become empty and null positions fall back to the zero constants, so these four
     * fields are never null, while coreLocated keeps the value it was given even when a core
     * defaulted.
     */
    public ConvoyTrainBinding {
        dimension = dimension == null ? "" : dimension;
        trainName = trainName == null ? "" : trainName;
        localCore = localCore == null ? BlockPos.f_121853_ : localCore.m_7949_();
        worldCore = worldCore == null ? Vec3.f_82478_ : worldCore;
    }
}
