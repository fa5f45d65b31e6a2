/*
 * Immutable record of one session's Team Deathmatch progress: overtime status, and once resolved
 * the winner or draw, the MVP, the final scores and the finish reason. Changes are made by
 * building new copies through fresh, startOvertime and resolve.
 */
package com.fenvanex.zero.mode;

import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

/** Immutable persisted Team Deathmatch generation state. */
public record TeamDeathmatchState(
    UUID matchId,
    boolean overtimeActive,
    int overtimeNumber,
    MatchTeam winner,
    boolean draw,
    UUID mvpPlayerId,
    String mvpName,
    int finalRedScore,
    int finalBlueScore,
    String finishReason,
    long updatedAt) {
  /**
   * Nulls become NONE or empty strings, and negative scores and overtime numbers become zero.
   * matchId, mvpPlayerId and updatedAt are kept as given.
   */
  public TeamDeathmatchState {
    winner = winner == null ? MatchTeam.NONE : winner;
    mvpName = mvpName == null ? "" : mvpName;
    finalRedScore = Math.max(0, finalRedScore);
    finalBlueScore = Math.max(0, finalBlueScore);
    finishReason = finishReason == null ? "" : finishReason;
    overtimeNumber = Math.max(0, overtimeNumber);
  }

  /** Creates clean state for a new session generation. */
  public static TeamDeathmatchState fresh(UUID matchId, long timestamp) {
    return new TeamDeathmatchState(
        matchId,
        false,
        0,
        MatchTeam.NONE,
        false,
        null,
        "",
        0,
        0,
        "",
        timestamp);
  }

  /** True when a winner or draw has been chosen. */
  public boolean resolved() {
    // Fresh and overtime states have winner NONE and draw false, so they count as unresolved until
    // resolve sets a playable winner or a draw.
    return draw || winner.playable();
  }

  /** Creates the state for the next overtime period. */
  public TeamDeathmatchState startOvertime(long timestamp) {
    // The overtime counter goes up by one and the outcome fields are cleared, while the final
    // scores carry over unchanged.
    return new TeamDeathmatchState(
        matchId,
        true,
        overtimeNumber + 1,
        MatchTeam.NONE,
        false,
        null,
        "",
        finalRedScore,
        finalBlueScore,
        "",
        timestamp);
  }

  /** Copies a final resolution into this generation. */
  public TeamDeathmatchState resolve(
      MatchTeam resolvedWinner,
      boolean resolvedDraw,
      UUID resolvedMvpId,
      String resolvedMvpName,
      int redScore,
      int blueScore,
      String reason,
      long timestamp) {
    // The overtime flag and counter carry over, so a resolved state still records whether overtime
    // was played.
    return new TeamDeathmatchState(
        matchId,
        overtimeActive,
        overtimeNumber,
        resolvedWinner,
        resolvedDraw,
        resolvedMvpId,
        resolvedMvpName,
        redScore,
        blueScore,
        reason,
        timestamp);
  }
}
