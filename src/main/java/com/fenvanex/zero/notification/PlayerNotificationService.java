/*
 * Sends action-bar messages and titles to a single player, a match roster, one team in a match, or
 * every online player. Every action-bar path ends in the Component overload of actionBar. That
 * overload keeps one PlayerState per player UUID in STATES and asks NotificationRules whether the
 * new message may replace the last one. Titles skip that state and are sent directly. Entries stay
 * in STATES until clear or clearAll removes them.
 */
package com.fenvanex.zero.notification;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Central arbitration for action-bar messages and match titles.
 * <p>
 * Lower-priority action-bar messages wait until the active one expires; exact repeats are throttled.
 */
public final class PlayerNotificationService {

    /**
     * A higher priority can interrupt an active lower one, and equal priorities replace each
     * other.
     */
    public static final int HINT = 20;
    public static final int STATUS = 40;
    public static final int PERSONAL = 60;
    public static final int OBJECTIVE = 80;
    public static final int CRITICAL = 100;

    /**
     * The number of ticks an identical key-and-text message must wait after being shown before it
     * can show again.
     */
    private static final int DEFAULT_REPEAT_COOLDOWN = 20;
    /**
     * A plain HashMap keyed by player UUID; every read and write of it happens inside a
     * synchronized static method.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();

    public static synchronized boolean actionBar(ServerPlayer player, String key, int priority, int durationTicks,
                                                 Component message) {
        if (player == null || message == null) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        // The server's m_129921_ is the clock, and the player's f_19797_ is used only when
        // m_20194_ returns no server.
        long now = server == null ? player.f_19797_ : server.m_129921_();
        UUID playerId = player.m_20148_();
        String safeKey = normalizeKey(key);
        // The fingerprint joins the normalized key and the rendered text with a NUL, so a repeat
        // needs both the same key and the same text. The empty fingerprint of PlayerState.empty()
        // never matches, because every real fingerprint contains the separator.
        String fingerprint = safeKey + "\0" + message.getString();
        PlayerState previous = STATES.getOrDefault(playerId, PlayerState.empty());
        boolean repeat = fingerprint.equals(previous.fingerprint());
        if (!NotificationRules.canDisplay(previous.priority(), previous.activeUntil(), priority, now, repeat,
                previous.lastShownAt(), DEFAULT_REPEAT_COOLDOWN)) {
            return false;
        }
        // State is stored only after a send, so a refused message leaves the previous expiry
        // untouched. The stored priority is clamped to zero or more, and a message lasts at least
        // one tick: durationTicks 0 at tick 500 gives activeUntil 501.
        player.m_5661_(message, true);
        STATES.put(playerId, new PlayerState(Math.max(0, priority), now + Math.max(1, durationTicks),
                fingerprint, now));
        return true;
    }

    public static void actionBar(ServerPlayer player, String key, int priority, int durationTicks, String message) {
        // Localizes the text for this player and then applies the same arbitration; the boolean
        // result is dropped.
        actionBar(player, key, priority, durationTicks, LocalizedText.component(player, message));
    }

    public static void matchActionBar(MinecraftServer server, MatchSession session, String key, int priority,
                                      int durationTicks, String message) {
        if (server == null || session == null) {
            return;
        }
        // Only connected roster members who are found online are tried, and each goes through
        // per-player arbitration, so some may be refused. The log line is written even if no one
        // received the message.
        for (MatchMember member : session.roster()) {
            if (!member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                actionBar(player, key, priority, durationTicks, message);
            }
        }
        FenvanexZero.LOGGER.info("Match {} notification [{}]: {}", session.id().toString().substring(0, 8), key,
                stripFormatting(message));
    }

    public static void serverActionBar(MinecraftServer server, String key, int priority, int durationTicks,
                                       String message) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            actionBar(player, key, priority, durationTicks, message);
        }
        FenvanexZero.LOGGER.info("Server notification [{}]: {}", key, stripFormatting(message));
    }

    public static void title(ServerPlayer player, Component title, Component subtitle,
                             int fadeInTicks, int stayTicks, int fadeOutTicks) {
        if (player == null || title == null) {
            return;
        }
        // Sends timing, then subtitle, then title. Fades are clamped to at least 0 and stay to at
        // least 1 tick, and m_237119_() replaces a null subtitle. Titles neither read nor update
        // STATES.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                Math.max(0, fadeInTicks), Math.max(1, stayTicks), Math.max(0, fadeOutTicks)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle == null
                ? Component.m_237119_() : subtitle));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    public static void matchTitle(MinecraftServer server, MatchSession session, String title, String subtitle,
                                  int fadeInTicks, int stayTicks, int fadeOutTicks) {
        if (server == null || session == null) {
            return;
        }
        for (MatchMember member : session.roster()) {
            if (!member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                Component titleComponent = LocalizedText.component(player, title);
                // A null or blank subtitle string becomes null, which title then swaps for
                // m_237119_().
                Component subtitleComponent = subtitle == null || subtitle.isBlank()
                        ? null : LocalizedText.component(player, subtitle);
                title(player, titleComponent, subtitleComponent, fadeInTicks, stayTicks, fadeOutTicks);
            }
        }
        FenvanexZero.LOGGER.info("Match {} title: {} | {}", session.id().toString().substring(0, 8),
                stripFormatting(title), stripFormatting(subtitle));
    }

    public static void matchTitleForTeam(MinecraftServer server, MatchSession session, MatchTeam team,
                                         String title, String subtitle, int fadeInTicks, int stayTicks,
                                         int fadeOutTicks) {
        // The team must be playable, and members are matched by identity against it.
        if (server == null || session == null || team == null || !team.playable()) {
            return;
        }
        for (MatchMember member : session.roster()) {
            if (!member.connected() || member.team() != team) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                continue;
            }
            Component titleComponent = LocalizedText.component(player, title);
            Component subtitleComponent = subtitle == null || subtitle.isBlank()
                    ? null : LocalizedText.component(player, subtitle);
            title(player, titleComponent, subtitleComponent, fadeInTicks, stayTicks, fadeOutTicks);
        }
        FenvanexZero.LOGGER.info("Match {} team {} title: {} | {}", session.id().toString().substring(0, 8),
                team.commandName(), stripFormatting(title), stripFormatting(subtitle));
    }

    /**
     * Afterwards, the player's next message is judged against PlayerState.empty(), so earlier
     * priority and cooldown no longer hold it back.
     */
    public static synchronized void clear(ServerPlayer player) {
        if (player != null) {
            STATES.remove(player.m_20148_());
        }
    }

    public static synchronized void clearAll() {
        STATES.clear();
    }

    private static String normalizeKey(String key) {
        // Null or whitespace-only keys become "notification". Other keys are trimmed and
        // lower-cased with Locale.ROOT, so " Bomb " and "bomb" share a fingerprint.
        String safe = key == null ? "notification" : key.trim().toLowerCase(java.util.Locale.ROOT);
        return safe.isBlank() ? "notification" : safe;
    }

    private static String stripFormatting(String value) {
        // Removes each section sign followed by one listed code character, for log output only;
        // null logs as an empty string.
        return value == null ? "" : value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    private record PlayerState(int priority, long activeUntil, String fingerprint, long lastShownAt) {
        static PlayerState empty() {
            // Long.MIN_VALUE / 2 keeps now - lastShownAt far above any cooldown without the
            // overflow that Long.MIN_VALUE itself would cause at non-negative ticks. activeUntil 0
            // counts as expired for any tick of zero or more.
            return new PlayerState(0, 0L, "", Long.MIN_VALUE / 2L);
        }
    }

    private PlayerNotificationService() {
    }
}
