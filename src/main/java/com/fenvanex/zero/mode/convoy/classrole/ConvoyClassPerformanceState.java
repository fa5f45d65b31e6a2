/*
 * Immutable per-class tally of combat, objective, building, detection and ability counters for one
 * match. Each update method, such as kill or objective, calls copy with one or more fields
 * advanced. copy rebuilds the record through the canonical constructor, so every new value is
 * sanitized again and classId carries over unchanged. Counters advance through add, which
 * saturates at Integer.MAX_VALUE, and damage or healing through addFinite, which caps at
 * Double.MAX_VALUE. Derived figures such as killDeathRatio and objectiveSeconds are computed on
 * demand and not stored.
 */
package com.fenvanex.zero.mode.convoy.classrole;

/**
 * Match-scoped scoreboard metrics for one class. Fields are sanitized in the constructor: counts are kept
 * non-negative, damage is kept finite, and ability successes never exceed ability attempts.
 */
public record ConvoyClassPerformanceState(String classId, int selections, int spawns, int kills, int deaths,
                                          int assists, int headshots, double playerDamage, double structureDamage,
                                          double healing, int revives, int escortTicks, int defenseTicks,
                                          int contestedTicks, int structuresPlaced, int upgradeSteps, int repairsHp,
                                          int saboteursRevealed, int chargesDetected, int devicesCleansed,
                                          int abilitiesUsed, int abilitiesSucceeded) {
    /** Canonicalize every value. */
    public ConvoyClassPerformanceState {
        // A null id becomes the empty string, which the saved data treats as blank and refuses to
        // store.
        classId = classId == null ? "" : classId;
        selections = nonNegative(selections);
        spawns = nonNegative(spawns);
        kills = nonNegative(kills);
        deaths = nonNegative(deaths);
        assists = nonNegative(assists);
        headshots = nonNegative(headshots);
        playerDamage = finite(playerDamage);
        structureDamage = finite(structureDamage);
        healing = finite(healing);
        revives = nonNegative(revives);
        escortTicks = nonNegative(escortTicks);
        defenseTicks = nonNegative(defenseTicks);
        contestedTicks = nonNegative(contestedTicks);
        structuresPlaced = nonNegative(structuresPlaced);
        upgradeSteps = nonNegative(upgradeSteps);
        repairsHp = nonNegative(repairsHp);
        saboteursRevealed = nonNegative(saboteursRevealed);
        chargesDetected = nonNegative(chargesDetected);
        devicesCleansed = nonNegative(devicesCleansed);
        abilitiesUsed = nonNegative(abilitiesUsed);
        // Uses abilitiesUsed after it has already been clamped above, so the cap applies to the
        // sanitized value. For example, used -2 with succeeded 5 becomes 0 and 0, and used 4 with
        // succeeded 7 becomes 4 and 4.
        abilitiesSucceeded = Math.min(nonNegative(abilitiesSucceeded), abilitiesUsed);
    }

    /** Return an empty state for one class id. */
    public static ConvoyClassPerformanceState empty(String classId) {
        // Every counter and amount starts at zero; a null classId still gives a valid record with
        // an empty id.
        return new ConvoyClassPerformanceState(classId, 0, 0, 0, 0, 0, 0, 0.0D, 0.0D, 0.0D, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
    }

    /** Return selections incremented once. */
    public ConvoyClassPerformanceState selection() {
        // All other fields pass through unchanged, so only selections moves; spawn, death, assist,
        // revive, structurePlaced and upgradeStep follow the same pattern, each for its own
        // counter.
        return copy(add(selections, 1), spawns, kills, deaths, assists, headshots, playerDamage, structureDamage,
                healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return spawns incremented once. */
    public ConvoyClassPerformanceState spawn() {
        return copy(selections, add(spawns, 1), kills, deaths, assists, headshots, playerDamage, structureDamage,
                healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return a direct kill, optionally credited as a headshot. */
    public ConvoyClassPerformanceState kill(boolean headshot) {
        // Each call adds one to kills and adds one to headshots only when headshot is true, so
        // this method never raises headshots faster than kills.
        return copy(selections, spawns, add(kills, 1), deaths, assists, add(headshots, headshot ? 1 : 0), playerDamage,
                structureDamage, healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced,
                upgradeSteps, repairsHp, saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed,
                abilitiesSucceeded);
    }

    /** Return deaths incremented once. */
    public ConvoyClassPerformanceState death() {
        return copy(selections, spawns, kills, add(deaths, 1), assists, headshots, playerDamage, structureDamage,
                healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return assists incremented once. */
    public ConvoyClassPerformanceState assist() {
        return copy(selections, spawns, kills, deaths, add(assists, 1), headshots, playerDamage, structureDamage,
                healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return player damage with NaN and non-positive inputs ignored. */
    public ConvoyClassPerformanceState playerDamage(double amount) {
        // addFinite clamps the incoming amount first, so an amount of -3 or NaN leaves
        // playerDamage as it was, while positive infinity pushes the total to Double.MAX_VALUE;
        // structureDamage and healing follow the same rule.
        return copy(selections, spawns, kills, deaths, assists, headshots, addFinite(playerDamage, amount),
                structureDamage, healing, revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced,
                upgradeSteps, repairsHp, saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed,
                abilitiesSucceeded);
    }

    /** Return structure damage with NaN and non-positive inputs ignored. */
    public ConvoyClassPerformanceState structureDamage(double amount) {
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage,
                addFinite(structureDamage, amount), healing, revives, escortTicks, defenseTicks, contestedTicks,
                structuresPlaced, upgradeSteps, repairsHp, saboteursRevealed, chargesDetected, devicesCleansed,
                abilitiesUsed, abilitiesSucceeded);
    }

    /** Return healing with NaN and non-positive inputs ignored. */
    public ConvoyClassPerformanceState healing(double amount) {
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage,
                addFinite(healing, amount), revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced,
                upgradeSteps, repairsHp, saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed,
                abilitiesSucceeded);
    }

    /** Return revives incremented once. */
    public ConvoyClassPerformanceState revive() {
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                add(revives, 1), escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return objective time added to the escort or defense bucket, and to the contested bucket if contested. */
    public ConvoyClassPerformanceState objective(boolean escortStateActive, boolean contested, int deltaTicks) {
        // Negative tick deltas count as zero rather than subtracting time.
        int safeDelta = nonNegative(deltaTicks);
        // Exactly one of escortTicks or defenseTicks receives the delta, chosen by
        // escortStateActive, and contestedTicks also receives it when contested is true. For
        // example, objective(false, true, 40) adds 40 to defenseTicks and 40 to contestedTicks and
        // leaves escortTicks alone.
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, add(escortTicks, escortStateActive ? safeDelta : 0),
                add(defenseTicks, escortStateActive ? 0 : safeDelta),
                add(contestedTicks, contested ? safeDelta : 0), structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return placed structures incremented once. */
    public ConvoyClassPerformanceState structurePlaced() {
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, escortTicks, defenseTicks, contestedTicks, add(structuresPlaced, 1), upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return upgrade steps incremented once. */
    public ConvoyClassPerformanceState upgradeStep() {
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, add(upgradeSteps, 1), repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, abilitiesUsed, abilitiesSucceeded);
    }

    /** Return repaired HP added. */
    public ConvoyClassPerformanceState repair(int amount) {
        // Negative repair amounts are clamped to zero, so repair(-5) returns a record with the
        // same values.
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps,
                add(repairsHp, nonNegative(amount)), saboteursRevealed, chargesDetected, devicesCleansed,
                abilitiesUsed, abilitiesSucceeded);
    }

    /** Return utility detections added. */
    public ConvoyClassPerformanceState detection(int saboteurs, int charges, int devices) {
        // Each of the three amounts is clamped to zero separately, so a negative saboteur count
        // does not cancel positive charge or device counts.
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                add(saboteursRevealed, nonNegative(saboteurs)), add(chargesDetected, nonNegative(charges)),
                add(devicesCleansed, nonNegative(devices)), abilitiesUsed, abilitiesSucceeded);
    }

    /** Return one ability attempt and optionally count it as successful. */
    public ConvoyClassPerformanceState ability(boolean succeeded) {
        // A success raises both counters and a failure raises only abilitiesUsed, so
        // abilitiesSucceeded stays within abilitiesUsed even before the constructor's cap applies.
        return copy(selections, spawns, kills, deaths, assists, headshots, playerDamage, structureDamage, healing,
                revives, escortTicks, defenseTicks, contestedTicks, structuresPlaced, upgradeSteps, repairsHp,
                saboteursRevealed, chargesDetected, devicesCleansed, add(abilitiesUsed, 1),
                add(abilitiesSucceeded, succeeded ? 1 : 0));
    }

    /** Return the safe kill-to-death ratio using kills as the zero-death ratio. */
    public double killDeathRatio() {
        // With no deaths the ratio is the raw kill count. For example, 5 kills and 0 deaths give
        // 5.0, while 5 kills and 2 deaths give 2.5.
        return deaths <= 0 ? kills : (double) kills / deaths;
    }

    /** Return the ability success percentage. */
    public double abilitySuccessPercent() {
        // Zero attempts give 0.0 instead of dividing by zero; 3 successes out of 4 attempts give
        // 75.0.
        return abilitiesUsed <= 0 ? 0.0D : abilitiesSucceeded * 100.0D / abilitiesUsed;
    }

    /** Return combined escort and defense objective seconds. */
    public int objectiveSeconds() {
        // The sum is taken as a long because two counters near Integer.MAX_VALUE would overflow an
        // int.
        long total = (long) escortTicks + defenseTicks;
        // Converts ticks to whole seconds at 20 ticks per second, truncating, and caps the result
        // at Integer.MAX_VALUE. For example, 30 escort ticks plus 15 defense ticks give 45 / 20 =
        // 2 seconds.
        return (int) Math.min(Integer.MAX_VALUE, total / 20L);
    }

    /**
     * Every update method rebuilds through this method, and it takes classId from the current
     * record, so no update can change which class a record belongs to.
     */
    private ConvoyClassPerformanceState copy(int nextSelections, int nextSpawns, int nextKills, int nextDeaths,
                                             int nextAssists, int nextHeadshots, double nextPlayerDamage,
                                             double nextStructureDamage, double nextHealing, int nextRevives,
                                             int nextEscortTicks, int nextDefenseTicks, int nextContestedTicks,
                                             int nextStructuresPlaced, int nextUpgradeSteps, int nextRepairsHp,
                                             int nextSaboteursRevealed, int nextChargesDetected,
                                             int nextDevicesCleansed, int nextAbilitiesUsed,
                                             int nextAbilitiesSucceeded) {
        return new ConvoyClassPerformanceState(classId, nextSelections, nextSpawns, nextKills, nextDeaths,
                nextAssists, nextHeadshots, nextPlayerDamage, nextStructureDamage, nextHealing, nextRevives,
                nextEscortTicks, nextDefenseTicks, nextContestedTicks, nextStructuresPlaced, nextUpgradeSteps,
                nextRepairsHp, nextSaboteursRevealed, nextChargesDetected, nextDevicesCleansed, nextAbilitiesUsed,
                nextAbilitiesSucceeded);
    }

    /** Clamp a signed count to a non-negative integer. */
    private static int nonNegative(int value) {
        // Negative values become 0; zero and positive values pass through.
        return Math.max(0, value);
    }

    /** Add two counts with saturation at Integer.MAX_VALUE. */
    private static int add(int left, int right) {
        // Both sides are clamped before widening to long so the sum cannot wrap. For example,
        // add(Integer.MAX_VALUE, 1) computes 2147483648, which the next line saturates back to
        // Integer.MAX_VALUE.
        long result = (long) nonNegative(left) + nonNegative(right);
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    /** Convert NaN and non-positive damage to zero and cap infinity at max-finite. */
    private static double finite(double value) {
        // The non-positive test also maps negative infinity to zero, so only positive infinity
        // reaches the next check.
        if (Double.isNaN(value) || value <= 0.0D) {
            return 0.0D;
        }
        // Positive infinity becomes Double.MAX_VALUE so that stored amounts stay finite.
        return Double.isInfinite(value) ? Double.MAX_VALUE : value;
    }

    /** Add finite damage without overflowing to infinity. */
    private static double addFinite(double left, double right) {
        // Both sides are normalized first, so a stored or incoming NaN or negative value adds
        // nothing.
        double safeLeft = finite(left);
        double safeRight = finite(right);
        // Checks headroom before adding, so a sum that would pass Double.MAX_VALUE saturates there
        // instead of becoming infinity. For example, Double.MAX_VALUE plus any amount stays
        // Double.MAX_VALUE.
        if (safeLeft >= Double.MAX_VALUE - safeRight) {
            return Double.MAX_VALUE;
        }
        return safeLeft + safeRight;
    }
}
