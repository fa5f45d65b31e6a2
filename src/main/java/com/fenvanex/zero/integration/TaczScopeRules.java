/*
 * Scores a scope item id so that magnified optics rank above close-range sights. The id is
 * lowercased and scored in two steps. Fixed amounts are added or taken away for keyword groups.
 * Then a bonus is added for the best magnification number written in the id. Only static methods
 * are used, with no state.
 */
package com.fenvanex.zero.integration;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TaczScopeRules {
    /**
     * Matches one or two digits at the start of the id or after "_" or "-", followed by "x" or
     * "_x". For example, "acog_4x" yields 4 and "scope-12_x" yields 12.
     */
    private static final Pattern MAGNIFICATION = Pattern.compile("(?:^|[_-])(\\d{1,2})(?:x|_x)");

    public static int priority(String rawId) {
        // A null id is scored as the empty string, which matches nothing and gives 0.
        String id = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
        int score = 0;

        if (id.contains("scope")) {
            score += 40;
        }
        if (id.contains("lpvo")) {
            score += 35;
        }
        if (containsAny(id, "acog", "elcan", "hamr", "c79", "susat")) {
            score += 25;
        }
        if (containsAny(id, "sniper", "marksman", "long_range", "schmidt", "bender", "mark_5", "springfield", "scout", "contender")) {
            score += 55;
        }
        if (containsAny(id, "holo", "red_dot", "reddot", "reflex", "micro", "iron", "fastfire", "acro", "deltapoint", "okp", "pk06", "srs", "rmr", "sro")) {
            // The positive keyword groups add up to at most 40+35+25+55 = 155. Any red-dot style
            // keyword therefore makes the keyword part negative, though a high magnification bonus
            // can still lift the total.
            score -= 220;
        }

        Matcher matcher = MAGNIFICATION.matcher(id);
        int bestMagnificationScore = 0;
        while (matcher.find()) {
            int magnification = Integer.parseInt(matcher.group(1));
            if (magnification >= 3) {
                // Only the best match counts, and matches are never summed. The bonus peaks at 8x
                // with 180 and drops by 10 per step away from 8. For example, 4x and 12x both give
                // 140, and 25x gives 180-170 = 10, which the floor raises to 60. Values 0 and 1
                // add nothing.
                bestMagnificationScore = Math.max(
                        bestMagnificationScore,
                        Math.max(60, 180 - Math.abs(magnification - 8) * 10)
                );
            } else if (magnification == 2) {
                bestMagnificationScore = Math.max(bestMagnificationScore, 45);
            }
        }
        return score + bestMagnificationScore;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private TaczScopeRules() {
    }
}
