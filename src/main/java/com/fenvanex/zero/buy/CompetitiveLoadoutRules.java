package com.fenvanex.zero.buy;

/** Pure slot and grenade-limit rules shared by item entry paths. */
public final class CompetitiveLoadoutRules {
    public enum LoadoutKind {
        MELEE, SIDEARM, PRIMARY, GRENADE, AMMO, OTHER
    }

    public static final int MAX_GRENADES = 5;

    /**
     * Returns an empty string when allowed. A null kind counts as OTHER. owned is floored at 0 and
     * incoming raised to at least 1. Example for GRENADE: owned 4 with incoming 1 gives 5, which
     * is allowed; owned 4 with incoming 2 gives 6, which is refused.
     */
    public static String limitProblem(LoadoutKind kind, int owned, int incoming) {
        int safeOwned = Math.max(0, owned);
        int safeIncoming = Math.max(1, incoming);
        return switch (kind == null ? LoadoutKind.OTHER : kind) {
            case MELEE -> safeOwned > 0
                    ? "Можно носить только одно холодное оружие" : "";
            case SIDEARM -> safeOwned > 0
                    ? "Можно носить только один пистолет" : "";
            case PRIMARY -> safeOwned > 0
                    ? "Можно носить только одно крупное оружие" : "";
            // The message repeats the number 5 and must change together with MAX_GRENADES.
            case GRENADE -> safeOwned + safeIncoming > MAX_GRENADES
                    ? "Можно носить не более 5 гранат суммарно" : "";
            case AMMO, OTHER -> "";
        };
    }

    /**
     * Free starter weapon/ammo are tagged equipment, not weapons acquired from
     * a shop. This pure mapping keeps that distinction TaCZ-independent.
     */
    public static LoadoutKind starterTaggedKind(boolean starterSidearm,
                                                boolean starterAmmo) {
        if (starterSidearm) return LoadoutKind.SIDEARM;
        if (starterAmmo) return LoadoutKind.AMMO;
        return LoadoutKind.OTHER;
    }

    private CompetitiveLoadoutRules() {
    }
}
