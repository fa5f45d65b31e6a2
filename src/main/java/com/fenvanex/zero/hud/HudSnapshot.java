/*
 * An immutable record holding one player's HUD state for sending to the client. The compact
 * constructor normalizes every text and counter field, so readers never see null strings, overlong
 * text or negative counts. The shorter constructor fills the ready-check fields with zero or false
 * and uses an empty mode state, and `hidden` builds an invisible placeholder. `withSequence`
 * copies the content under a new sequence number, and `contentHash` fingerprints everything except
 * that number, so a snapshot and its re-sequenced copy hash alike.
 */
package com.fenvanex.zero.hud;

import com.fenvanex.zero.mode.runtime.ModeHudState;

public record HudSnapshot(
        boolean visible, long sequence,
        String matchId, String mapName, String modeName, String phase,
        String team, String classId, String className,
        int redScore, int blueScore, int scoreLimit, int timerTicks,
        int kills, int deaths, int assists, int streak,
        String lifeState, int lifeTicks,
        boolean overtime, boolean spectator, boolean ready, int readyCount, int connectedParticipants, int requiredReady, boolean autoStartEnabled,
        ModeHudState modeHud) {

    /**
     * Strings become non-null and are cut to a per-field cap, so a 50-character matchId keeps its
     * first 40 characters. Each int counter is clamped at zero, so kills of -3 become 0. The
     * booleans and `sequence` pass through unchanged.
     */
    public HudSnapshot {
        matchId = safe(matchId, 40);
        mapName = safe(mapName, 96);
        modeName = safe(modeName, 96);
        phase = safe(phase, 24);
        team = safe(team, 24);
        classId = safe(classId, 40);
        className = safe(className, 80);
        lifeState = safe(lifeState, 24);
        redScore = Math.max(0, redScore);
        blueScore = Math.max(0, blueScore);
        scoreLimit = Math.max(0, scoreLimit);
        timerTicks = Math.max(0, timerTicks);
        kills = Math.max(0, kills);
        deaths = Math.max(0, deaths);
        assists = Math.max(0, assists);
        streak = Math.max(0, streak);
        lifeTicks = Math.max(0, lifeTicks);
        readyCount = Math.max(0, readyCount);
        connectedParticipants = Math.max(0, connectedParticipants);
        requiredReady = Math.max(0, requiredReady);
        // Replacing null here lets `contentHash` call `modeHud.hashCode()` without a null check.
        modeHud = modeHud == null ? ModeHudState.empty("unknown") : modeHud;
    }

    /**
     * For callers with no ready-check or mode data: ready and autoStart become false, the three
     * counts become 0, and modeHud is an empty state.
     */
    public HudSnapshot(boolean visible, long sequence, String matchId, String mapName, String modeName,
                       String phase, String team, String classId, String className,
                       int redScore, int blueScore, int scoreLimit, int timerTicks,
                       int kills, int deaths, int assists, int streak,
                       String lifeState, int lifeTicks, boolean overtime, boolean spectator) {
        this(visible, sequence, matchId, mapName, modeName, phase, team, classId, className,
                redScore, blueScore, scoreLimit, timerTicks, kills, deaths, assists, streak,
                lifeState, lifeTicks, overtime, spectator, false, 0, 0, 0, false, ModeHudState.empty("unknown"));
    }

    /**
     * The team is "none" and the lifeState is "alive", and all counters are zero. Only `visible`
     * being false marks it as hidden.
     */
    public static HudSnapshot hidden(long sequence) {
        return new HudSnapshot(false, sequence, "", "", "", "", "none", "", "",
                0, 0, 0, 0, 0, 0, 0, 0, "alive", 0, false, false, false, 0, 0, 0, false, ModeHudState.empty("unknown"));
    }

    /**
     * Only the sequence changes, so the result has the same `contentHash` as this snapshot.
     */
    public HudSnapshot withSequence(long newSequence) {
        return new HudSnapshot(visible, newSequence, matchId, mapName, modeName, phase, team, classId,
                className, redScore, blueScore, scoreLimit, timerTicks, kills, deaths, assists, streak,
                lifeState, lifeTicks, overtime, spectator, ready, readyCount, connectedParticipants,
                requiredReady, autoStartEnabled, modeHud);
    }

    /**
     * `sequence` is left out so that renumbering a snapshot does not make it look changed. Fields
     * are folded in declaration order with multiplier 31, and int overflow simply wraps.
     */
    public int contentHash() {
        int result = Boolean.hashCode(visible);
        result = 31 * result + matchId.hashCode();
        result = 31 * result + mapName.hashCode();
        result = 31 * result + modeName.hashCode();
        result = 31 * result + phase.hashCode();
        result = 31 * result + team.hashCode();
        result = 31 * result + classId.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + redScore;
        result = 31 * result + blueScore;
        result = 31 * result + scoreLimit;
        result = 31 * result + timerTicks;
        result = 31 * result + kills;
        result = 31 * result + deaths;
        result = 31 * result + assists;
        result = 31 * result + streak;
        result = 31 * result + lifeState.hashCode();
        result = 31 * result + lifeTicks;
        result = 31 * result + Boolean.hashCode(overtime);
        result = 31 * result + Boolean.hashCode(spectator);
        result = 31 * result + Boolean.hashCode(ready);
        result = 31 * result + readyCount;
        result = 31 * result + connectedParticipants;
        result = 31 * result + requiredReady;
        result = 31 * result + Boolean.hashCode(autoStartEnabled);
        result = 31 * result + modeHud.hashCode();
        return result;
    }

    /**
     * Null becomes the empty string. Longer text is cut to its first maxLength UTF-16 chars, so
     * safe("abcdef", 4) gives "abcd".
     */
    private static String safe(String value, int maxLength) {
        String safe = value == null ? "" : value;
        return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
    }
}
