/*
 * Decides which team match participants belong on and whether team counts allow a match to start.
 * Each method reads the session roster and counts only members whose role is PARTICIPANT, so
 * spectators and other roles never affect balance. smallerTeam picks a team for one moving player.
 * balancedAssignments builds a full red/blue plan that differs by at most one. startProblem
 * reports the first blocking issue as a message, with an empty string meaning the match may start.
 */
package com.fenvanex.zero.match;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Team-assignment rules for match participants. */
public final class TeamRules {
    /** Counts participants on the given team. */
    public static int count(MatchSession session, MatchTeam team) {
        // Counts participants whether connected or not, unlike connectedCount.
        return (int) session.roster().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT)
                .filter(member -> member.team() == team)
                .count();
    }

    /**
     * Returns RED or BLUE for the given player, whose own current entry is skipped so the team
     * they are leaving does not count against it.
     */
    public static MatchTeam smallerTeam(MatchSession session, UUID movingPlayer) {
        int red = 0;
        int blue = 0;
        for (MatchMember member : session.roster()) {
            // Members on any team other than RED or BLUE are skipped entirely and do not count
            // toward either total.
            if (member.role() != MatchRole.PARTICIPANT || member.playerId().equals(movingPlayer)) {
                continue;
            }
            if (member.team() == MatchTeam.RED) {
                red++;
            } else if (member.team() == MatchTeam.BLUE) {
                blue++;
            }
        }
        if (red < blue) {
            return MatchTeam.RED;
        }
        if (blue < red) {
            return MatchTeam.BLUE;
        }
        // On a tie the hash parity decides the team, so one player gets the same answer each time.
        // floorMod keeps a negative hash in 0..1: a hash of -7 gives 1, which picks BLUE.
        return Math.floorMod(movingPlayer.hashCode(), 2) == 0 ? MatchTeam.RED : MatchTeam.BLUE;
    }

    /**
     * Keeps members already on RED or BLUE, then places every other participant, including
     * SPECTATOR or NONE, on the smaller side. It then trims the larger side until the sizes differ
     * by at most one.
     */
    public static TeamBalancePlan balancedAssignments(MatchSession session) {
        // Sorts by join time, then name ignoring case, then id string, so members with equal join
        // times still get a fixed, repeatable order.
        Comparator<MatchMember> stableOrder = Comparator
                .comparingLong(MatchMember::joinedAt)
                .thenComparing(MatchMember::lastKnownName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(member -> member.playerId().toString());
        List<MatchMember> red = new ArrayList<>();
        List<MatchMember> blue = new ArrayList<>();
        List<MatchMember> unassigned = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            if (member.team() == MatchTeam.RED) {
                red.add(member);
            } else if (member.team() == MatchTeam.BLUE) {
                blue.add(member);
            } else {
                unassigned.add(member);
            }
        }
        red.sort(stableOrder);
        blue.sort(stableOrder);
        unassigned.sort(stableOrder);
        // Each placement uses the sizes as they stand. With red 2, blue 1 and two unassigned, the
        // first goes to blue, and the second is a 2–2 tie settled by hash parity.
        for (MatchMember member : unassigned) {
            if (red.size() < blue.size()) {
                red.add(member);
            } else if (blue.size() < red.size()) {
                blue.add(member);
            } else if (Math.floorMod(member.playerId().hashCode(), 2) == 0) {
                red.add(member);
            } else {
                blue.add(member);
            }
        }
        // The lists are no longer sorted after the appends, so the member moved is the last one
        // appended. For red 4 and blue 1 with nothing unassigned, one move gives 3–2 and the loop
        // stops.
        while (red.size() > blue.size() + 1) {
            blue.add(red.remove(red.size() - 1));
        }
        while (blue.size() > red.size() + 1) {
            red.add(blue.remove(blue.size() - 1));
        }
        Map<UUID, MatchTeam> assignments = new LinkedHashMap<>();
        // Red entries are put before blue ones, each in stable order; LinkedHashMap keeps that
        // insertion order for whoever reads the plan.
        red.stream().sorted(stableOrder).forEach(member -> assignments.put(member.playerId(), MatchTeam.RED));
        blue.stream().sorted(stableOrder).forEach(member -> assignments.put(member.playerId(), MatchTeam.BLUE));
        return new TeamBalancePlan(assignments, red.size(), blue.size());
    }

    /**
     * Only connected participants are checked. The modes with fewer than two teams skip every
     * check, and a negative maxDifference is treated as zero.
     */
    public static String startProblem(MatchSession session, int maxDifference) {
        if (session.mode().teamCount() < 2) {
            return "";
        }
        long withoutTeam = session.roster().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT && member.connected())
                .filter(member -> !member.team().playable())
                .count();
        // Unplaced players are reported before the per-team counts, because they would skew those
        // counts.
        if (withoutTeam > 0) {
            return "Подключённых участников без команды: " + withoutTeam + ". Используйте /lz team balance";
        }
        int red = connectedCount(session, MatchTeam.RED);
        int blue = connectedCount(session, MatchTeam.BLUE);
        if (red == 0 || blue == 0) {
            return "Для командного режима нужны игроки в обеих командах";
        }
        int difference = Math.abs(red - blue);
        // With red 5, blue 3 and maxDifference 1, the difference of 2 exceeds the limit and the
        // message is returned.
        if (difference > Math.max(0, maxDifference)) {
            return "Команды несбалансированы: красные " + red + ", синие " + blue
                    + ", допустимая разница " + Math.max(0, maxDifference);
        }
        return "";
    }

    private static int connectedCount(MatchSession session, MatchTeam team) {
        return (int) session.roster().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT && member.connected())
                .filter(member -> member.team() == team)
                .count();
    }

    private TeamRules() {
    }
}
