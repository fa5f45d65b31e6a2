package com.fenvanex.zero.command;

import com.fenvanex.zero.TestHost;

/** Arena "a1" READY with map "dust" (see ArenaFixture), and Bob, Carl, Dan and Eve online. */
final class MatchArenaFixture {
    private static boolean built;

    static synchronized TestHost host() {
        TestHost host = TestHost.get();
        if (built) return host;
        String out = ArenaFixture.map(host, "Alice", "dust", 0) + ArenaFixture.arena(host, "Alice", "a1", 100, 100, "dust")
                + host.run("leave Alice", "join Bob", "join Carl", "join Dan", "join Eve");
        if (!out.contains("Arena ready: §fa1")) {
            throw new IllegalStateException("Match setup failed:\n" + out);
        }
        built = true;
        return host;
    }

    private MatchArenaFixture() {
    }
}
