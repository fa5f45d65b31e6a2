/*
 * Stateless rules behind sound intel: how far a noise carries given its type and the surface
 * underfoot, whether a listener at a given distance hears it, how a block id maps to a surface,
 * and whether a gun looks suppressed.
 */
package com.fenvanex.zero.mode.searchdestroy;

import java.util.Locale;

public final class SoundIntelRules {
    private SoundIntelRules() {
    }

    /**
     * Gunshots ignore the surface. Other noises scale by the surface multiplier: base 10 on SOFT
     * gives 5.8, and a null surface uses DEFAULT, giving 9.0. A negative base becomes 0.
     */
    public static double effectiveRadius(double baseRadius, NoiseType type, Surface surface) {
        double radius = Math.max(0.0, baseRadius);
        if (type == NoiseType.GUNSHOT) {
            return radius;
        }
        return radius * (surface == null ? Surface.DEFAULT.multiplier() : surface.multiplier());
    }

    public static boolean audible(double distance, double radius, boolean occluded, double occlusionMultiplier) {
        // Non-finite values, a negative distance or a zero radius are never audible.
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || distance < 0.0 || radius <= 0.0) {
            return false;
        }
        // Occlusion shrinks the reach by a factor clamped to 0..1. With radius 20 and factor 0.5,
        // an occluded listener hears only up to 10.
        double multiplier = occluded
                ? Math.max(0.0, Math.min(1.0, occlusionMultiplier))
                : 1.0;
        return distance <= radius * multiplier;
    }

    /**
     * Water wins over any id. The rest are substring checks tried in order, first match wins, so
     * mossy_cobblestone is SOFT and sandstone is SAND. A null or empty id is DEFAULT.
     */
    public static Surface classifySurface(String rawBlockId, boolean water) {
        if (water) {
            return Surface.WATER;
        }
        String id = rawBlockId == null ? "" : rawBlockId.toLowerCase(Locale.ROOT);
        if (contains(id, "wool", "carpet", "moss", "leaves", "grass", "hay", "snow")) {
            return Surface.SOFT;
        }
        if (contains(id, "sand", "mud")) {
            return Surface.SAND;
        }
        if (contains(id, "gravel")) {
            return Surface.GRAVEL;
        }
        if (contains(id, "glass", "ice")) {
            return Surface.GLASS;
        }
        if (contains(id, "iron", "copper", "metal", "chain", "anvil", "cauldron")) {
            return Surface.METAL;
        }
        if (contains(id, "wood", "plank", "log", "stem", "bamboo")) {
            return Surface.WOOD;
        }
        if (contains(id, "stone", "brick", "concrete", "deepslate", "terracotta", "quartz")) {
            return Surface.STONE;
        }
        return Surface.DEFAULT;
    }

    /**
     * Substring search over the gun id and NBT text joined together, so any of these words
     * anywhere in the NBT marks the gun suppressed.
     */
    public static boolean looksSuppressed(String rawGunId, String rawNbt) {
        String value = ((rawGunId == null ? "" : rawGunId) + " " + (rawNbt == null ? "" : rawNbt))
                .toLowerCase(Locale.ROOT);
        return contains(value, "suppressor", "suppressed", "silencer", "silenced", "sound_suppress");
    }

    private static boolean contains(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public enum NoiseType {
        GUNSHOT,
        SPRINT,
        JUMP,
        LANDING
    }

    /**
     * Each multiplier scales the reach of non-gunshot noises made while standing on that surface.
     */
    public enum Surface {
        METAL(1.35),
        GLASS(1.18),
        GRAVEL(1.15),
        WATER(1.12),
        WOOD(1.05),
        STONE(1.00),
        DEFAULT(0.90),
        SAND(0.78),
        SOFT(0.58);

        private final double multiplier;

        Surface(double multiplier) {
            this.multiplier = multiplier;
        }

        public double multiplier() {
            return multiplier;
        }
    }
}
