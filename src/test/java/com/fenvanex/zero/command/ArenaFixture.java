package com.fenvanex.zero.command;

import com.fenvanex.zero.TestHost;

import java.io.IOException;
import java.nio.file.Files;

/** Map snapshots and arenas made the way a player makes them, for the arena, rotation and flow tests. */
final class ArenaFixture {
    /** A 9×3×9 snapshot from x0 with a red and a blue spawn marker and Team Deathmatch for 1–16 players. */
    static String map(TestHost host, String player, String mapId, int x0) {
        String as = "as " + player + " /lz ";
        boolean joined = host.launcher().server().m_6846_().m_11255_(player) != null;
        String out = host.run(joined ? "" : "join " + player, "tp " + player + " " + x0 + " 64 0", as + "p1",
                "tp " + player + " " + (x0 + 8) + " 66 8", as + "p2", "tp " + player + " " + x0 + " 64 0",
                as + "anchor", as + "save " + mapId + " confirm");
        out += host.settle();
        return out + host.run(as + "edit " + mapId + " selection", "tp " + player + " " + (x0 + 1) + " 64 1",
                as + "mark red", "tp " + player + " " + (x0 + 7) + " 64 7", as + "mark blue", as + "done",
                as + "config " + mapId + " mode add team_deathmatch", as + "config " + mapId + " players 1 16");
    }

    /** Maps dock and mill in rotation "cup", locked on Team Deathmatch, enabled by a data reload. */
    static String rotation(TestHost host, String strategy) throws IOException {
        map(host, "Ada", "dock", 0);
        map(host, "Ada", "mill", 20);
        Files.writeString(host.runDir().resolve("config/lozariszero/rotations/cup.json"), """
                {"schemaVersion": 2, "id": "cup", "displayName": "Cup", "enabled": true, "strategy": "%s",
                 "candidateCount": 3, "historySize": 1, "modePolicy": "locked", "lockedMode": "team_deathmatch",
                 "maps": [{"mapId": "dock", "enabled": true, "weight": 10}, {"mapId": "mill", "enabled": true, "weight": 10}]}
                """.formatted(strategy));
        return host.run("/lz data reload");
    }

    /** Creates the arena where the player stands at (x, 64, z) and loads the map into it. */
    static String arena(TestHost host, String player, String arenaId, int x, int z, String mapId) {
        String out = host.run("tp " + player + " " + x + " 64 " + z, "as " + player + " /lz arena create " + arenaId,
                "as " + player + " /lz arena load " + arenaId + " " + mapId);
        return out + host.settle();
    }



    private ArenaFixture() {
    }
}
