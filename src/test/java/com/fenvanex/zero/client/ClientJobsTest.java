/*
 * Runs a Team Deathmatch match on a shared test host with Alice's local client attached, and
 * checks what reaches that client. That covers the HUD and its server-sent profile, health after
 * damage, the incoming-fire indicator, the server's jump state, the class menu, the results screen
 * and the lobby screens of the round and convoy modes. The tests must run in their Order values,
 * because each one reuses the match, players and client left by the one before. Setup builds map
 * m1 and arena a1 once. The later tests reset the match and create new ones in that same arena.
 */
package com.fenvanex.zero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.client.awareness.ClientIncomingFireState;
import com.fenvanex.zero.client.movement.ClientJumpEngine;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client side of a running Team Deathmatch match: Alice (the local client) against Boris. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    /**
     * The host from TestHost.get() is reused by every test here, so state left by one test is seen
     * by the next.
     */
    private static final TestHost host = TestHost.get();

    @BeforeAll
    static void runningMatch() {
        // Builds map m1 from two corners and an anchor, marks a red and a blue spawn, loads the
        // map into arena a1 at 100 64 100 and creates a forced Team Deathmatch. Each settle
        // between stages waits for the save or load to finish. The final tick 300 lets the readied
        // match run past its start.
        String out = host.run("join Alice", "tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 8 70 8", "as Alice /lz p2",
                "tp Alice 4 64 4", "as Alice /lz anchor", "as Alice /lz save m1") + host.settle() + host.run("as Alice /lz edit m1",
                "tp Alice 2 64 2", "as Alice /lz mark red", "tp Alice 6 64 6", "as Alice /lz mark blue",
                "tp Alice 100 64 100", "as Alice /lz arena create a1", "as Alice /lz arena load a1 m1") + host.settle() + host.run(
                "/lz match create a1 team_deathmatch force", "join Boris",
                "as Alice /lz match join", "as Boris /lz match join", "client Alice",
                "as Alice /lz ready", "as Boris /lz ready", "tick 300");
        assertTrue(out.contains("Match created"), out);
    }

    private static ServerPlayer player(String name) {
        return host.launcher().server().m_6846_().m_11255_(name);
    }

    @Test
    @Order(1)
    void hudFollowsTheServerProfileSentOnLogin() {
        String hud = host.run("hud");
        // With the HUD enabled, the HUD text shows the map, the mode and the Medium class.
        assertTrue(hud.contains("M1  •  Team Deathmatch") && hud.contains("Class: Medium"), hud);
        // The enforced server profile reaches the client when it logs in again.
        FenvanexZeroConfig.CLIENT_HUD_ENABLED.set(false);
        assertFalse(host.run("leave Alice", "join Alice", "tick 1", "hud").contains("Team Deathmatch"));
        FenvanexZeroConfig.CLIENT_HUD_ENABLED.set(true);
        assertTrue(host.run("leave Alice", "join Alice", "tick 1", "hud").contains("Class: Medium"));
        // A client that logs in as another player starts clean until the server syncs it: only ParCool's
        // own stamina bar is drawn, as there is no match HUD to take its place.
        assertEquals("Stamina 100 / 100", host.run("client Boris", "hud").strip());
        // Switches the client back to Alice, as the later tests expect her to be the local player.
        host.run("client Alice");
    }

    @Test
    @Order(2)
    void aClientConnectedBeforeItsPlayerJoinsFollowsItsHealth() {
        // The client connects before the player joins. Then 100 ticks pass before the HUD is read,
        // so the health shown comes from the server.
        String out = host.run("leave Alice", "client Alice", "join Alice", "tick 100", "hud");
        assertTrue(out.contains("HP\n  20 / 20"), out);
        // A 4-damage attack by Boris takes Alice from 20 to 16, and the HUD shows it after one
        // tick.
        out = host.run("attack Boris Alice 4", "tick 1", "hud");
        assertTrue(out.contains("HP\n  16 / 20"), out);
    }

    @Test
    @Order(3)
    void aGunHitShowsTheIncomingFireDirectionOnTheVictimsClient() {
        // Boris stands 10 blocks east of Alice on the same line. That gives a bearing of -90, the
        // value IncomingFireRules gives for a shooter on +x.
        host.run("tp Alice 100 64 100", "tp Boris 110 64 100");
        // What the TaCZ bridge records for a hit.
        CombatManager.get().recordHit(player("Boris"), player("Alice"), 4.0D, false, "tacz:ak47");
        List<ClientIncomingFireState.VisibleIndicator> shown = ClientIncomingFireState.visible();
        assertEquals(1, shown.size());
        assertEquals(-90.0F, shown.get(0).worldBearingDegrees(), 0.01F);
        // A 4-damage hit gives an intensity of 0.4, on the same tenth-of-damage scale that turns 5
        // into 0.5 in IncomingFireRules.
        assertEquals(0.4F, shown.get(0).intensity(), 0.001F);
    }

    @Test
    @Order(4)
    void theServersJumpStateReachesTheClientJumpEngineAndStaleOnesAreIgnored() {
        // The packet with 5 as its first argument sets fatigue to 0.6. The later one with the
        // lower value 4 is stale and is dropped, so fatigue stays 0.6.
        FenvanexZeroNetwork.sendJumpState(player("Alice"), 5, 0.6D, 0.3D);
        assertEquals(0.6D, ClientJumpEngine.fatigue(), 1.0E-6D);
        FenvanexZeroNetwork.sendJumpState(player("Alice"), 4, 0.9D, 0.9D);
        assertEquals(0.6D, ClientJumpEngine.fatigue(), 1.0E-6D);
    }

    @Test
    @Order(5)
    void theClassMenuOfARunningMatchShowsTheLockInTheClientsLanguage() {
        // The key is pressed once to open the menu, the screen is captured, and then the key is
        // pressed again.
        String out = host.run("key key.lozariszero.open_class_menu", "screen", "key key.lozariszero.open_class_menu");
        assertTrue(out.contains("In progress") && out.contains("Class is locked after the match starts"), out);
    }

    @Test
    @Order(6)
    void theMatchHudDrawsTheParCoolStaminaInPlaceOfParCoolsOwnBar() {
        // The vault leaves 85 of 100 stamina, shown under the match HUD's EN label. The word
        // Stamina from ParCool's own bar must be absent.
        String out = host.run("parkour Alice vault", "hud");
        assertTrue(out.contains("[parkour] Alice (client) vault started"), out);
        assertTrue(out.contains("EN") && out.contains("85 / 100") && !out.contains("Stamina"), out);
    }

    @Test
    @Order(7)
    void theMatchEndOpensTheResultsScreenWithItsClassesTab() {
        // Stopping the match opens the results screen on the client. The click at 150 222 then
        // switches to the classes tab.
        String out = host.run("/lz match stop", "screen");
        assertTrue(out.contains("[screen] Match Results") && out.contains("MVP"), out);
        out = host.run("click 150 222", "screen");
        assertTrue(out.contains("Class summary") && out.contains("Medium"), out);
    }

    @Test
    @Order(8)
    void theRoundModeLobbyOpensWithTheClassKeyAndAClickReadies() {
        // A reset and a new search_destroy match that only Alice joins. The click at 150 195
        // readies her, which the lobby shows as Ready: 1/2.
        String out = host.run("/lz match reset", "/lz match create a1 search_destroy force", "as Alice /lz match join",
                "key key.lozariszero.open_class_menu", "screen");
        assertTrue(out.contains("[screen] Match Lobby") && out.contains("You are not ready"), out);
        out = host.run("click 150 195", "screen");
        assertTrue(out.contains("[Alice] §aYou are ready") && out.contains("Ready: 1/2"), out);
    }

    @Test
    @Order(9)
    void theConvoyClassScreenOpensWithTheClassKeyAndAClickPicksARole() throws IOException {
        // Writes a convoy mode file into the run directory. It only takes effect after /lz data
        // reload, which the next command runs before the match is created.
        Files.writeString(host.runDir().resolve("config/lozariszero/modes/convoy.json"), "{\"schemaVersion\":1,"
                + "\"id\":\"convoy\",\"displayName\":\"Convoy\",\"enabled\":true,\"equipmentPolicy\":\"custom\","
                + "\"type\":\"convoy\",\"minPlayers\":2,\"maxPlayers\":24,\"teamCount\":2,\"scoreLimit\":1,"
                + "\"timeLimitSeconds\":600,\"respawnEnabled\":true}");
        String out = host.run("/lz data reload", "/lz match reset", "/lz match create a1 convoy force",
                "as Alice /lz match join", "key key.lozariszero.open_class_menu", "screen");
        assertTrue(out.contains("[screen] Convoy Classes") && out.contains("Slots: 0/2"), out);
        // The second card, then the Select button.
        out = host.run("click 200 150", "click 60 215", "screen");
        // Picking a role fills one of the two slots.
        assertTrue(out.contains("[Alice] §aRole selected:") && out.contains("Slots: 1/2"), out);
    }
}
