package com.fenvanex.zero.command;

import com.fenvanex.zero.TestHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Arena "a1" READY with map "dust" (see ArenaFixture), a class without TaCZ gear so that Team
 * Deathmatch participants can join (TaCZ is absent here, so the starter classes are rejected), and
 * Bob, Carl, Dan and Eve online.
 */
final class MatchArenaFixture {
    private static boolean built;

    static synchronized TestHost host() {
        TestHost host = TestHost.get();
        if (built) return host;
        try {
            Files.writeString(host.runDir().resolve("config/lozariszero/classes/rifleman.json"),
                    "{\"schemaVersion\":1,\"id\":\"rifleman\",\"displayName\":\"Rifleman\",\"enabled\":true,"
                            + "\"allowedModes\":[\"team_deathmatch\"],\"parkour\":{\"profile\":\"full\"}}");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        String out = ArenaFixture.map(host, "Alice", "dust", 0) + ArenaFixture.arena(host, "Alice", "a1", 100, 100, "dust")
                + host.run("leave Alice", "/lz class reload", "join Bob", "join Carl", "join Dan", "join Eve");
        if (!out.contains("Arena ready: §fa1") || !out.contains("Classes reloaded")) {
            throw new IllegalStateException("Match setup failed:\n" + out);
        }
        built = true;
        return host;
    }

    private MatchArenaFixture() {
    }
}
