/*
 * Exercises player classes on a waiting Team Deathmatch match through the shared TestHost, with
 * two class JSON files written into the run's config/lozariszero/classes directory before the map,
 * arena and forced match are built. The tests drive class commands, reload validation, selection
 * against team limits with the client's parkour policy, parkour actions under each profile and
 * under a map switch, and the class menu screen. The test marked Integer.MAX_VALUE runs after all
 * unannotated ones under JUnit's order annotation, starts the match and reads each player's
 * loadout, so everything else sees the match still waiting. Each test that needs players joins its
 * own.
 */
package com.fenvanex.zero.playerclass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.client.playerclass.ClientParkourPolicyState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The class jobs on a waiting Team Deathmatch match, with the starter classes (TaCZ guns, Tactical Gear armour)
 * and two of its own that carry no gear; the last one starts the match.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClassJobsTest {
    private static final TestHost host = TestHost.get();
    /**
     * Set in the setup; write resolves each class file under it.
     */
    private static Path classes;

    @BeforeAll
    static void matchWithOwnClasses() throws IOException {
        classes = host.runDir().resolve("config/lozariszero/classes");
        Files.createDirectories(classes);
        // scout adds 16 arrows in slot 2 and a limited parkour profile whose blocked actions use
        // two different spellings; tank allows one per team and switches parkour off.
        write("scout", "\"items\":[{\"itemId\":\"minecraft:arrow\",\"count\":16,\"slot\":2}],"
                + "\"parkour\":{\"profile\":\"limited\",\"blockedActions\":[\"HorizontalWallRun\",\"wall-jump\"]}");
        write("tank", "\"displayName\":\"Тяжёлый\",\"balance\":{\"maxPerTeam\":1,\"maxTotal\":0},"
                + "\"parkour\":{\"profile\":\"disabled\"}");
        // Map m1 is saved, opened, given red and blue spawns and loaded into arena a1; the class
        // reload before creation picks up the files written above, and the match is created with
        // force.
        String out = host.run("join Alice", "tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 8 70 8", "as Alice /lz p2",
                "tp Alice 4 64 4", "as Alice /lz anchor", "as Alice /lz save m1") + host.settle() + host.run("as Alice /lz edit m1",
                "tp Alice 2 64 2", "as Alice /lz mark red", "tp Alice 6 64 6", "as Alice /lz mark blue",
                "tp Alice 100 64 100", "as Alice /lz arena create a1", "as Alice /lz arena load a1 m1") + host.settle() + host.run(
                "/lz class reload", "/lz match create a1 team_deathmatch force");
        assertTrue(out.contains("Match created"), out);
    }

    private static void write(String id, String fields) throws IOException {
        // The extra fields follow a comma that write supplies, so they must begin with a quoted
        // key and must not end in a comma.
        Files.writeString(classes.resolve(id + ".json"), "{\"schemaVersion\":1,\"id\":\"" + id
                + "\",\"enabled\":true,\"defaultClass\":false," + fields + "}");
    }

    @Test
    void commandsListInfoCheckPolicyAndStats() {
        String out = host.run("/lz class list", "/lz class info scout", "/lz class info medium", "/lz class check",
                "/lz class policy", "/lz class stats", "/lz class info nosuch");
        assertTrue(out.contains("§fscout §8— §escout") && out.contains("§ftank §8— §eHeavy"), out);
        // The JSON's "HorizontalWallRun" and "wall-jump" come out normalized.
        assertTrue(out.contains("ParCool: §blimited §8[§7horizontal_wall_run, wall_jump§8]"), out);
        // The starter medium: its guns, and its armour's weight from Tactical Gear's table.
        assertTrue(out.contains("§7primary §ftacz:m4a1 §8| §7secondary §ftacz:p320 §8| §7weight §f0.100 §8| §7penalty §f10%"), out);
        // Five classes: the two written here and the starter light, medium and heavy that later
        // tests select.
        assertTrue(out.contains("Classes: §f5 §8| §c0 errors"), out);
        assertTrue(out.contains("Change policy: §flocked") && out.contains("ParCool restrictions: §aenabled §8| bridge=true"), out);
        assertTrue(out.contains("Class stats for the current match"), out);
        assertTrue(out.contains("FenvanexZERO: Unknown class: nosuch"), out);
    }

    @Test
    void reloadDropsABrokenClassAndRejectsAGlobalError() throws IOException {
        // An unknown profile spelled Full breaks only that class: the reload still counts five and
        // odd is left out of the list.
        write("odd", "\"parkour\":{\"profile\":\"Full\"}");
        String out = host.run("/lz class reload", "/lz class check", "/lz class list");
        assertTrue(out.contains("Classes reloaded: §f5"), out);
        assertTrue(out.contains("§fodd§8: §7Unknown parkour profile: Full"), out);
        assertFalse(out.contains("§fodd §8—"), out);
        // A second default next to the starter medium blocks the whole reload.
        write("odd", "\"defaultClass\":true");
        out = host.run("/lz class reload", "/lz class list");
        assertTrue(out.contains("Reload rejected"), out);
        assertTrue(out.contains("§fscout §8— §escout"), out);
        // Removing odd restores the set of five for the tests that follow.
        Files.delete(classes.resolve("odd.json"));
        assertTrue(host.run("/lz class reload").contains("Classes reloaded: §f5"));
    }

    @Test
    void selectionSyncsParkourPolicyToTheClientAndHonoursTheTeamLimit() {
        // Both players go to blue and only Erin's client is switched in, so
        // ClientParkourPolicyState reflects Erin's class; tank's disabled profile blocks vault.
        String out = host.run("join Erin", "join Fred", "as Erin /lz match join", "as Fred /lz match join",
                "/lz team set Erin blue", "/lz team set Fred blue", "client Erin", "as Erin /lz class tank");
        assertTrue(out.contains("[Erin] §aClass selected: Heavy"), out);
        assertTrue(ClientParkourPolicyState.blocks("vault"));
        // tank's maxPerTeam of 1 is already taken by Erin, so Fred is refused on the same team.
        assertTrue(host.run("as Fred /lz class tank").contains("[Fred] FenvanexZERO: All slots for this class on your team"));
        // Once Erin moves to scout the tank slot frees for Fred, and Erin's client now holds
        // scout's limited policy, blocking wall running but not vault.
        out = host.run("as Erin /lz class scout", "as Erin /lz class", "as Fred /lz class tank");
        assertTrue(out.contains("§fSelected: §ascout §8(§7scout§8)"), out);
        assertTrue(out.contains("[Fred] §aClass selected: Heavy"), out);
        assertTrue(ClientParkourPolicyState.blocks("HorizontalWallRun"));
        assertFalse(ClientParkourPolicyState.blocks("vault"));
    }

    @Test
    void parkourActionsFollowTheClassProfile() {
        // Three blue players take light, medium and heavy; the 8 ticks let started actions report
        // finished.
        String out = host.run("join Lena", "join Milo", "join Hugo", "as Lena /lz match join", "as Milo /lz match join",
                "as Hugo /lz match join", "/lz team set Lena blue", "/lz team set Milo blue", "/lz team set Hugo blue",
                "as Lena /lz class light", "as Milo /lz class medium", "as Hugo /lz class heavy",
                "parkour Lena wall_jump", "parkour Milo wall_jump", "parkour Milo vault", "parkour Hugo vault",
                "parkour Hugo crawl", "tick 8");
        assertTrue(out.contains("[parkour] Lena wall_jump started") && out.contains("[parkour] Lena wall_jump finished"), out);
        // Medium is limited: its blocked actions are refused, the others run.
        assertTrue(out.contains("[parkour] Milo wall_jump refused") && out.contains("[parkour] Milo vault finished"), out);
        assertTrue(out.contains("[parkour] Hugo vault refused") && out.contains("[parkour] Hugo crawl refused"), out);
    }

    @Test
    void aMapWithParkourSwitchedOffRefusesEveryAction() {
        // The 20 ticks pass after switching parkour off for m1 before the next attempts; it is
        // switched back on before any assert, so a failed assert does not leave parkour off for
        // later tests.
        String out = host.run("join Kim", "as Kim /lz match join", "/lz team set Kim blue", "as Kim /lz class scout",
                "parkour Kim vault", "/lz config m1 parkour off", "tick 20", "parkour Kim vault", "parkour Kim crawl");
        host.run("/lz config m1 parkour on", "tick 20");
        assertTrue(out.contains("[parkour] Kim vault started") && out.contains("[parkour] Kim vault finished"), out);
        assertTrue(out.contains("ParCool: disabled §8| §fm1"), out);
        assertTrue(out.contains("[parkour] Kim vault refused") && out.contains("[parkour] Kim crawl refused"), out);
    }

    @Test
    void classMenuKeyOpensTheScreenAndAClickSelects() {
        String out = host.run("join Gina", "as Gina /lz match join", "/lz team set Gina red", "client Gina",
                "key key.lozariszero.open_class_menu", "screen");
        assertTrue(out.contains("[screen] Choose a Class"), out);
        assertTrue(out.contains("Parkour: limited") && out.contains("Heavy") && out.contains("Slots: 0/2"), out);
        // The third card, then the Select button.
        out = host.run("click 300 100", "click 60 215", "screen");
        assertTrue(out.contains("[Gina] §aClass selected: §fHeavy"), out);
        assertTrue(out.contains("Slots: 1/2") && out.contains("Class selected: Heavy"), out);
        // A second press of the key leaves no screen open.
        assertTrue(host.run("key key.lozariszero.open_class_menu", "screen").contains("[screen] none"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void theMatchStartGivesEachPlayerTheGunsAmmoAndArmourOfTheirClass() {
        // Hal takes heavy and Ivy nothing; the start is forced with 0, and the GunInaccuracy
        // compound is stripped from the inventory dumps so the expected gun tags read as one run.
        String out = host.run("join Hal", "join Ivy", "as Hal /lz match join", "as Ivy /lz match join",
                "as Hal /lz class heavy", "/lz match start 0 force", "player Hal", "player Ivy")
                .replaceAll("GunInaccuracy:\\{[^}]*},", "");
        assertTrue(out.contains("Match started"), out);
        assertTrue(out.contains("slot 0: tacz:modern_kinetic_gun x1 {GunId:\"tacz:m249\",GunCurrentAmmoCount:75,GunFireMode:\"AUTO\""), out);
        assertTrue(out.contains("slot 1: tacz:modern_kinetic_gun x1 {GunId:\"tacz:m9a4\",GunCurrentAmmoCount:17"), out);
        // 150 rounds for the M249 in stacks of 60, 34 for the M9A4.
        assertTrue(out.contains("tacz:ammo x30 {AmmoId:\"tacz:556x45\"") && out.contains("tacz:ammo x34 {AmmoId:\"tacz:9mm\""), out);
        assertTrue(out.contains("armour head: caps_awim_tactical_gear_rework:goonknight_helmet")
                && out.contains("armour chest: caps_awim_tactical_gear_rework:redut_chestplate"), out);
        // Ivy picked nothing and gets the default class, medium.
        assertTrue(out.contains("{GunId:\"tacz:m4a1\",GunCurrentAmmoCount:30") && out.contains("FenvanexZeroClassId:\"medium\""), out);
    }
}
