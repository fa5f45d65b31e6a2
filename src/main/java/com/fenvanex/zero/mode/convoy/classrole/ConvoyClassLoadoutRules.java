package com.fenvanex.zero.mode.convoy.classrole;

/** Политика применения JSON-набора в конкретный момент жизненного цикла участника. */
public final class ConvoyClassLoadoutRules {
    /** Уже выданный набор сохраняется и не выдаётся заново. */
    public static boolean preserveExistingLoadout(boolean loadoutApplied) {
        // The flag is returned unchanged: true means the issued loadout is kept as is.
        return loadoutApplied;
    }

    private ConvoyClassLoadoutRules() {}
}
