/*
 * Describes one shop entry and exposes normalized views of its optional fields. The canonical
 * constructor turns null lists into empty copies and normalizes the slot, and the shorter
 * constructor fills every later field with null or an empty list. The safe* getters clamp nullable
 * numbers into fixed ranges. The resolved* getters choose a source id through the private
 * sourceKind, which classifies the entry first by type and then by armor profile.
 */
package com.fenvanex.zero.data.definition;

import java.util.List;
import java.util.Locale;

public record ShopItemDefinition(
        int schemaVersion,
        String id,
        String displayName,
        boolean enabled,
        String type,
        String category,
        String sourceItemId,
        int price,
        int killReward,
        int maxPerPlayer,
        int defaultAmmo,
        int reserveAmmo,
        List<String> allowedModes,
        List<String> tags,
        List<String> allowedTeams,
        String equipmentSlot,
        Integer preferredSlot,
        Integer count,
        String gunId,
        String itemId,
        String armorProfileId,
        List<String> itemIds,
        Integer teamLimit,
        Float weight,
        Integer movementPenaltyPercent,
        Boolean parkourBlocked,
        Integer power,
        Integer control,
        Integer mobility,
        Integer magazineSize
) {
    /**
     * Runs for both constructors, so every instance holds non-null lists and a non-null slot; the
     * boxed fields after count may still be null.
     */
    public ShopItemDefinition {
        // List.copyOf gives an unmodifiable list and throws if any element is null, so a list
        // containing null fails construction.
        allowedModes = List.copyOf(allowedModes == null ? List.of() : allowedModes);
        tags = List.copyOf(tags == null ? List.of() : tags);
        allowedTeams = List.copyOf(allowedTeams == null ? List.of() : allowedTeams);
        itemIds = List.copyOf(itemIds == null ? List.of() : itemIds);
        // Locale.ROOT keeps the lower-casing independent of the default locale; a null slot
        // becomes an empty string.
        equipmentSlot = equipmentSlot == null ? "" : equipmentSlot.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Takes only the first eighteen components; the remaining twelve become null, except itemIds,
     * which becomes an empty list. With those defaults the getters return their fallbacks, and
     * safeMagazineSize falls back to defaultAmmo.
     */
    public ShopItemDefinition(
            int schemaVersion,
            String id,
            String displayName,
            boolean enabled,
            String type,
            String category,
            String sourceItemId,
            int price,
            int killReward,
            int maxPerPlayer,
            int defaultAmmo,
            int reserveAmmo,
            List<String> allowedModes,
            List<String> tags,
            List<String> allowedTeams,
            String equipmentSlot,
            Integer preferredSlot,
            Integer count
    ) {
        this(schemaVersion, id, displayName, enabled, type, category, sourceItemId, price, killReward, maxPerPlayer,
                defaultAmmo, reserveAmmo, allowedModes, tags, allowedTeams, equipmentSlot, preferredSlot, count,
                null, null, null, List.of(), null, null, null, null, null, null, null, null);
    }

    /**
     * Returns count when positive, otherwise 1, so a null, zero or negative count still yields one
     * unit.
     */
    public int safeCount() {
        return count == null || count <= 0 ? 1 : count;
    }

    /**
     * Keeps values from -1 through 8 and maps everything else, including null, to -1; for example
     * 4 stays 4 and 9 becomes -1.
     */
    public int safePreferredSlot() {
        return preferredSlot == null || preferredSlot < -1 || preferredSlot > 8 ? -1 : preferredSlot;
    }

    /**
     * Reads the id field that matches sourceKind (gunId, itemId or armorProfileId) and returns it
     * trimmed. When that field is null or blank, it falls back to the trimmed sourceItemId, or to
     * an empty string when that is null too. For example, type tacz_gun with a blank gunId and
     * sourceItemId " a " returns "a".
     */
    public String resolvedSourceId() {
        String explicit = switch (sourceKind()) {
            case GUN -> gunId;
            case ITEM -> itemId;
            case ARMOR_PROFILE -> armorProfileId;
        };
        return explicit == null || explicit.isBlank() ? safe(sourceItemId) : explicit.trim();
    }

    /**
     * Empty unless the trimmed type is tacz_gun or tacz_ammo, ignoring case. Those types always
     * classify as GUN, so the result is gunId or the sourceItemId fallback.
     */
    public String resolvedGunId() {
        if (!"tacz_gun".equalsIgnoreCase(safe(type)) && !"tacz_ammo".equalsIgnoreCase(safe(type))) {
            return "";
        }
        return resolvedSourceId();
    }

    public List<String> resolvedItemIds() {
        // A non-empty itemIds list is returned as is and takes precedence over every single-id
        // field.
        if (!itemIds.isEmpty()) {
            return itemIds;
        }
        String resolved = resolvedSourceId();
        // Gun and ammo entries never yield item ids here, since their source id comes through
        // resolvedGunId; a blank resolved id also gives an empty list.
        return resolved.isBlank() || sourceKind() == BuySourceKind.GUN ? List.of() : List.of(resolved);
    }

    /**
     * Null or negative limits become 0.
     */
    public int safeTeamLimit() {
        return teamLimit == null ? 0 : Math.max(0, teamLimit);
    }

    /**
     * Null or negative weights become 0.0; no upper bound is applied.
     */
    public float safeWeight() {
        return weight == null ? 0.0F : Math.max(0.0F, weight);
    }

    /**
     * Clamped to 0 through 100: 150 gives 100, -5 gives 0, and null gives 0.
     */
    public int safeMovementPenaltyPercent() {
        return movementPenaltyPercent == null ? 0 : Math.max(0, Math.min(100, movementPenaltyPercent));
    }

    /**
     * Only an explicit true counts; null is treated as false.
     */
    public boolean blocksParkour() {
        return Boolean.TRUE.equals(parkourBlocked);
    }

    public int safePower() {
        return clampMetric(power);
    }

    public int safeControl() {
        return clampMetric(control);
    }

    public int safeMobility() {
        return clampMetric(mobility);
    }

    /**
     * Uses magazineSize when set and falls back to defaultAmmo otherwise, flooring either at zero.
     * For example, a null magazineSize with defaultAmmo 30 gives 30.
     */
    public int safeMagazineSize() {
        return magazineSize == null ? Math.max(0, defaultAmmo) : Math.max(0, magazineSize);
    }

    /**
     * The type check comes first, so a tacz_ammo entry that also has an armorProfileId still
     * counts as GUN. Otherwise a non-blank armorProfileId selects ARMOR_PROFILE, and everything
     * else is ITEM.
     */
    private BuySourceKind sourceKind() {
        if ("tacz_gun".equalsIgnoreCase(safe(type)) || "tacz_ammo".equalsIgnoreCase(safe(type))) {
            return BuySourceKind.GUN;
        }
        if (armorProfileId != null && !armorProfileId.isBlank()) {
            return BuySourceKind.ARMOR_PROFILE;
        }
        return BuySourceKind.ITEM;
    }

    /**
     * Shared clamp for power, control and mobility: null gives 0, and other values are held within
     * 0 to 8, so 12 becomes 8.
     */
    private static int clampMetric(Integer value) {
        return value == null ? 0 : Math.max(0, Math.min(8, value));
    }

    /**
     * Trims a value and turns null into an empty string, so type and sourceItemId comparisons
     * never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Selects which id field resolvedSourceId reads first.
     */
    private enum BuySourceKind {
        GUN,
        ITEM,
        ARMOR_PROFILE
    }
}
