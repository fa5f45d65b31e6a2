/*
 * Carries the output of compiling a convoy map: whether convoy data is present, its definition,
 * the train blueprint tag, excluded snapshot indices and a train block-entity count;
 * prepareForSnapshotWrite writes files only when present is true.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Результат компиляции данных карты конвоя. Шаблон поезда копируется,
 * набор исключённых индексов снимка становится неизменяемым.
 */
public record ConvoyMapCompileResult(
        boolean present,
        ConvoyMapDefinition definition,
        CompoundTag trainBlueprint,
        Set<Integer> excludedSnapshotIndices,
        int trainBlockEntities) {
    public ConvoyMapCompileResult {
        // A null set becomes an empty set, otherwise Set.copyOf yields an unmodifiable set; a null
        // blueprint becomes an empty tag; negative counts clamp to zero, e.g. -3 becomes 0.
        excludedSnapshotIndices = excludedSnapshotIndices == null ? Set.of()
                : Set.copyOf(excludedSnapshotIndices);
        trainBlueprint = trainBlueprint == null ? new CompoundTag() : trainBlueprint.m_6426_();
        trainBlockEntities = Math.max(0, trainBlockEntities);
    }

    /**
     * With present false, prepareForSnapshotWrite deletes modes/convoy and writes nothing.
     */
    public static ConvoyMapCompileResult absent() {
        return new ConvoyMapCompileResult(false, null, new CompoundTag(), Set.of(), 0);
    }
}
