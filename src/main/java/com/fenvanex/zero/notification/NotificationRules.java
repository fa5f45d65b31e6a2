/*
 * Decides whether an incoming action-bar message may replace a player's active one.
 */
package com.fenvanex.zero.notification;

public final class NotificationRules {

    public static boolean canDisplay(int activePriority, long activeUntil, int incomingPriority, long now,
                              boolean exactRepeat, long lastShownAt, int repeatCooldownTicks) {
        // An exact repeat is refused while fewer than repeatCooldownTicks have passed, even if the
        // active message has expired, and a negative cooldown counts as zero. For example, with a
        // message shown at tick 100 and a cooldown of 20, the repeat is refused at 110 and allowed
        // at 120.
        if (exactRepeat && now - lastShownAt < Math.max(0, repeatCooldownTicks)) {
            return false;
        }
        // Equal priority also wins. So a priority-40 message against an active priority-80 one
        // that lasts until tick 200 is refused at 150 and shown at 200.
        return activeUntil <= now || incomingPriority >= activePriority;
    }

    private NotificationRules() {
    }
}
