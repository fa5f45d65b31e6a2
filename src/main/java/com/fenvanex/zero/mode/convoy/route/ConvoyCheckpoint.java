package com.fenvanex.zero.mode.convoy.route;

import java.util.Locale;

import net.minecraft.core.BlockPos;

/** One route checkpoint: its id, block position and the match time it grants when reached. */
public record ConvoyCheckpoint(String id, BlockPos pos, int bonusSeconds) {
    /**
     * The id is stored normalized, so a checkpoint always compares equal to the normalized form of
     * the raw id it was created from.
     */
    public ConvoyCheckpoint {
        id = normalizeId(id);
        pos = pos.m_7949_();
    }

    /**
     * Trims and lowercases with Locale.ROOT; null becomes blank. " Bridge " and "bridge" name the
     * same checkpoint.
     */
    public static String normalizeId(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }
}
