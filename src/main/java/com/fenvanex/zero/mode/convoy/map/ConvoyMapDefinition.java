/*
 * Holds the convoy map plan that Gson reads and writes as convoy.json: station, control core,
 * route start, finish and checkpoint positions relative to the snapshot anchor, plus counts that
 * validate compares with the decoded train blueprint. The accessor methods turn stored RelativePos
 * values into BlockPos, and checkpointDefinitions turns the raw checkpoint list into ordered
 * ConvoyCheckpoint route entries.
 */
package com.fenvanex.zero.mode.convoy.map;

import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * План карты конвоя в формате {@code convoy.json}. Позиции хранятся относительно
 * якоря base snapshot. Поля открыты для сериализации Gson.
 */
public final class ConvoyMapDefinition {
    /**
     * readDefinition rejects any file whose version differs from FORMAT_VERSION, and validate
     * reports it as an issue.
     */
    public int formatVersion = ConvoyMapStore.FORMAT_VERSION;
    public String mapId = "";
    public String compiledAt = "";
    public RelativePos station = new RelativePos();
    public RelativePos controlCore = new RelativePos();
    public RelativePos routeStart = new RelativePos();
    public List<Checkpoint> checkpoints = new ArrayList<>();
    public RelativePos finish = new RelativePos();
    /**
     * trainBlockCount and glueVolumeCount must equal the blueprint's block and glue counts
     * exactly, or validate reports a mismatch; the track and curve counts are only checked for
     * being non-negative.
     */
    public int trainBlockCount;
    public int glueVolumeCount;
    public int trackBlockCount;
    public int curveConnectionCount;

    /**
     * Each accessor dereferences its field directly, so a position that is null in the JSON throws
     * NullPointerException; validate checks all four for null before calling them.
     */
    public BlockPos stationPos() {
        return station.toBlockPos();
    }

    public BlockPos corePos() {
        return controlCore.toBlockPos();
    }

    public BlockPos startPos() {
        return routeStart.toBlockPos();
    }

    public BlockPos finishPos() {
        return finish.toBlockPos();
    }

    /**
     * A null list gives an empty list; null entries are dropped and the rest are sorted by order,
     * and the sort is stable, so equal orders keep their list order; a null position falls back to
     * the BlockPos constant; the result is unmodifiable.
     */
    public List<ConvoyCheckpoint> checkpointDefinitions() {
        ArrayList<ConvoyCheckpoint> values = new ArrayList<>();
        if (checkpoints == null) return List.of();
        checkpoints.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(value -> value.order))
                .forEach(value -> values.add(new ConvoyCheckpoint(
                        value.id,
                        value.position == null ? BlockPos.f_121853_ : value.position.toBlockPos(),
                        value.bonusSeconds)));
        return List.copyOf(values);
    }

    /**
     * Coordinates are relative to the base snapshot anchor; validateInside adds the manifest
     * anchor to them before checking bounds.
     */
    public static final class RelativePos {
        public int x;
        public int y;
        public int z;

        public RelativePos() {
        }

        public RelativePos(BlockPos pos) {
            x = pos.m_123341_();
            y = pos.m_123342_();
            z = pos.m_123343_();
        }

        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }
    }

    public static final class Checkpoint {
        public String id = "";
        public int order;
        public int bonusSeconds = ConvoyRules.DEFAULT_CHECKPOINT_BONUS_SECONDS;
        public RelativePos position = new RelativePos();

        public Checkpoint() {
        }

        /**
         * The id is normalized, order is clamped to at least 0, and bonusSeconds to 0..900, e.g.
         * 1200 becomes 900 and -5 becomes 0, the same range validate enforces on loaded
         * checkpoints.
         */
        public Checkpoint(String id, int order, int bonusSeconds, BlockPos position) {
            this.id = ConvoyCheckpoint.normalizeId(id);
            this.order = Math.max(0, order);
            this.bonusSeconds = Math.max(0, Math.min(900, bonusSeconds));
            this.position = new RelativePos(position);
        }
    }
}
