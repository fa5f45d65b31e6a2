/*
 * Drives one search-and-destroy match from lobby commands through several live rounds, and each
 * test depends on the state the earlier ones leave, which is why the methods are ordered. Map
 * coordinates come out shifted by the arena origin: map point 20 64 20 lands at 220 64 220, and
 * bomb site A, marked at 10 64 30, becomes 210 64 230, where Bob plants. Most checks read the text
 * returned by the host. A few look directly at server players, inventories, entities and the
 * client jump engine.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.client.movement.ClientJumpEngine;
import com.fenvanex.zero.data.DataPaths;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The round-based jobs on a search-and-destroy match: arena "sd" at 200 64 200 with map "site" (a
 * stone block at 20 64 20), red and blue spawns and bomb sites A and B. Bob is on red (attack), Alice
 * on blue (defence). First the lobby jobs; then Carl (red) and Dan (blue) join and the match plays
 * its rounds with LRTactical's C4, knife and grenades.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoundJobsTest {
    private static TestHost host;

    @BeforeAll
    static void searchDestroyLobby() {
        host = TestHost.get();
        // Alice marks the corners 0 64 0 and 40 70 40, places the stone that becomes the anchor,
        // and saves the region as map site.
        host.run("join Alice", "join Bob", "tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 40 70 40",
                "as Alice /lz p2", "tp Alice 0 64 0", "place Alice 20 64 20 minecraft:stone", "as Alice /lz anchor", "as Alice /lz save site");
        // The saved map must exist before /lz edit site can open it, so the host settles between
        // the two runs.
        host.settle();
        // The red and blue spawns go to opposite corners and the two bomb sites to the other two;
        // search_destroy is then added to the map's modes, which match create needs.
        host.run("as Alice /lz edit site", "tp Alice 5 64 5", "as Alice /lz mark red", "tp Alice 35 64 35",
                "as Alice /lz mark blue", "tp Alice 10 64 30", "as Alice /lz mark bomb a", "tp Alice 30 64 10",
                "as Alice /lz mark bomb b", "as Alice /lz done", "as Alice /lz config site mode add search_destroy");
        String arena = ArenaFixture.arena(host, "Alice", "sd", 200, 200, "site");
        String match = host.run("/lz match create sd search_destroy", "as Alice /lz match join", "as Bob /lz match join");
        assertTrue(arena.contains("Arena ready: §fsd") && match.contains("mode search_destroy"), arena + match);
        // Alice is on blue and Bob on red, and every later side check, such as the defender kit
        // and the attacker bomb, rests on this split.
        assertTrue(match.contains("Alice joined as participant | team blue") && match.contains("Bob joined as participant | team red"), match);
    }

    @Test
    @Order(1)
    void economyJobSetsAddsShowsAndResetsBalances() {
        // Worked through: Alice 5000 + 300 = 5300; Bob 1000 − 5000 is held at 0; Alice 5300 +
        // 20000 is held at the $16000 maximum; reset then puts everyone back to the $1000 start.
        String out = host.run("/lz economy check", "/lz economy set Alice 5000", "/lz economy add Alice 300",
                "as Alice /lz economy", "/lz economy add Bob -5000", "/lz economy add Alice 20000", "/lz economy reset", "/lz economy status");
        assertTrue(out.contains("ECONOMY-1 ready: players 2, start $1000, max $16000"), out);
        assertTrue(out.contains("Alice: $5300 (+300)") && out.contains("[Alice] §6§lECONOMY-1 §8| §a$5300"), out);
        assertTrue(out.contains("Bob: $0") && out.contains("Alice: $16000"), out);
        assertTrue(out.contains("Match economy reset to $1000") && out.contains("Alice §8| §a$1000"), out);
    }

    @Test
    @Order(2)
    void buyAndArsenalJobsShowTheCatalogAndRefuseBuyingOutsidePreparation() throws IOException {
        // There is no preparation phase yet, so the purchase is refused, and vest is not an item
        // id because the armour is armor_vest.
        String out = host.run("/lz buy check", "/lz buy list", "/lz buy info defuse_kit", "/lz buy info vest",
                "as Alice /lz buy purchase defuse_kit", "as Alice /lz buy refund");
        assertTrue(out.contains("BUY-2 ready: items 60\n") && out.contains("defuse_kit §8| §fDefuse kit §8| §a$400"), out);
        assertTrue(out.contains("Sides: §7defenders") && out.contains("Item not found: vest"), out);
        assertTrue(out.contains("[Alice] FenvanexZERO: Buying is only allowed during preparation"), out);

        // The price override, disable and reset each change what buy list prints, which shows that
        // the buy catalogue reads the arsenal overrides.
        String arsenal = host.run("/lz arsenal price defuse_kit 650", "/lz buy list");
        assertTrue(arsenal.contains("Price defuse_kit = $650") && arsenal.contains("Defuse kit §8| §a$650"), arsenal);
        arsenal = host.run("/lz arsenal disable defuse_kit", "/lz buy list");
        assertTrue(arsenal.contains("defuse_kit disabled") && !arsenal.contains("Defuse kit §8|"), arsenal);
        arsenal = host.run("/lz arsenal reset", "/lz buy list", "/lz arsenal info nothing");
        assertTrue(arsenal.contains("overrides reset") && arsenal.contains("Defuse kit §8| §a$400"), arsenal);
        assertTrue(arsenal.contains("Entry not found: nothing"), arsenal);

        // A change to an overrides file that can't be read in full is refused, and the file is kept.
        Path overrides = DataPaths.root().resolve("arsenal_overrides.json");
        // The armor_vest price is a string rather than a number, which makes the file unreadable
        // as a whole even though the defuse_kit entry is valid.
        String unread = "{\"entries\": {\"defuse_kit\": {\"price\": 650}, \"armor_vest\": {\"price\": \"cheap\"}}}";
        Files.writeString(overrides, unread);
        arsenal = host.run("/lz arsenal limit defuse_kit 2");
        assertTrue(arsenal.contains("Unable to read arsenal command overrides") && unread.equals(Files.readString(overrides)), arsenal);
        // Clears the overrides so that later tests see default prices, such as the $400 defuse
        // kit.
        host.run("/lz arsenal reset");
    }

    @Test
    @Order(3)
    void bombJobGivesDropsAndResetsButNeedsALiveRound() {
        // No round is running, so plant and defuse must both fail, and give is accepted only for
        // Bob, the red attacker.
        String out = host.run("/lz bomb sites", "/lz bomb check", "/lz bomb give Alice", "/lz bomb give Bob", "/lz bomb",
                "/lz bomb plant a", "/lz bomb defuse", "/lz bomb drop", "/lz bomb", "/lz bomb reset");
        assertTrue(out.contains("Bomb sites §7(2)") && out.contains("objective_bomb_b_01"), out);
        assertTrue(out.contains("BOMB-POLISH ready: LRTactical C4, A/B"), out);
        assertTrue(out.contains("only be given to an attacker") && out.contains("Bomb given Bob"), out);
        assertTrue(out.contains("BOMB-1 §ecarried") && out.contains("Carrier: §eBob"), out);
        assertTrue(out.contains("No active Search & Destroy round found") && out.contains("No planted bomb found"), out);
        assertTrue(out.contains("Bomb dropped") && out.contains("BOMB-1 §edropped") && out.contains("returned to a safe position"), out);
    }

    @Test
    @Order(4)
    void equipmentJobTagsTheHeldItemAsRoundItemAndClearsIt() {
        // The console has no main hand, so the first taghand is refused. Bob then selects slot 4,
        // the slot later tests also select to use the bomb, and clear removes one item, leaving
        // his hand empty for the last taghand.
        String out = host.run("/lz equipment", "/lz equipment check", "/lz equipment taghand", "/lz bomb give Bob",
                "select Bob 4", "as Bob /lz equipment taghand", "as Bob /lz equipment clear", "as Bob /lz equipment taghand");
        assertTrue(out.contains("EQUIP-POLICY-1 §fround_buy") && out.contains("Equipment policy ready"), out);
        assertTrue(out.contains("This command is for players only"), out);
        assertTrue(out.contains("[Bob] §eRound items removed: §f1"), out);
        assertTrue(out.contains("[Bob] FenvanexZERO: Hold an item in your main hand"), out);
    }

    @Test
    @Order(5)
    void buyMenuRefundPacketReachesTheServerAndTheMenuComesBackWithItsResult() {
        host.run("client Alice");
        // The refund is sent from Alice's client as a packet rather than typed as a command. The
        // menu that comes back shows the server's refusal, because there is still no preparation
        // phase.
        FenvanexZeroNetwork.refundBuyItem();
        String out = host.run("screen");
        assertTrue(out.contains("[screen] Buy Menu") && out.contains("Buying is only allowed during preparation"), out);
    }

    @Test
    @Order(6)
    void dropKeySendsTheRoundItemDropRequestAndTheBombCannotBePickedUpOutsideARound() {
        // The client logs in late, so its HUD (which the drop key needs) comes with the 40-tick heartbeat.
        String out = host.run("tp Bob 0.5 64 0.5", "/lz bomb give Bob", "select Bob 4", "client Bob", "tick 40", "key key.drop", "tick 2");
        assertTrue(out.contains("[Bob] §eBomb dropped"), out);
        // Reads Bob's server-side inventory, so the check covers the items themselves and not just
        // the chat line.
        Inventory inventory = host.launcher().server().m_6846_().m_11255_("Bob").m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            assertFalse(BombManager.isBomb(inventory.m_8020_(slot)), "bomb still in slot " + slot);
        }
        // After 30 more ticks Bob is moved 2.2 blocks along z. The pickup is refused because there
        // is no live round, and so no living attacker.
        String pickup = host.run("tick 30", "tp Bob 0.5 64 2.7", "tick 5");
        assertTrue(pickup.contains("[Bob] §cOnly living attackers can pick up the bomb"), pickup);
    }

    @Test
    @Order(7)
    void roundJobShowsThePhaseAndRestartsIntoMapRestoring() {
        // The round is still waiting, so end is refused. The first restart moves the round into
        // restoring, and a second restart during restoring is refused.
        String out = host.run("/lz round", "/lz round check", "/lz round next", "/lz round end red");
        assertTrue(out.contains("ROUND-1 §ewaiting") && out.contains("Attack: §cRed §8| §fDefense: §9Blue"), out);
        assertTrue(out.contains("ROUND-1 ready: first to 6 wins, round 105 s"), out);
        assertTrue(out.contains("no break between rounds") && out.contains("cannot be ended from phase waiting"), out);

        String restart = host.run("/lz round restart", "/lz round", "/lz round restart", "/lz buy");
        assertTrue(restart.contains("restarted without changing the score") && restart.contains("ROUND-1 §erestoring"), restart);
        assertTrue(restart.contains("Round: §e1") && restart.contains("already being restored"), restart);
        assertTrue(restart.contains("Phase: §erestoring §8| §fRound: §e1"), restart);
    }

    @Test
    @Order(8)
    void arsenalListsTheGunsByCategoryWithPricesAndTheArmourWithItsWeight() {
        // Runs after the arsenal reset in the second test, so the catalogue shows its default
        // prices.
        String out = host.run("/lz arsenal", "/lz arsenal list guns", "/lz arsenal list armor", "/lz arsenal info armor_vest",
                "/lz arsenal check", "/lz buy list");
        assertTrue(out.contains("Weapons: §e26 competitive §8/ §70 experimental") && out.contains("Armor packs: §e2"), out);
        assertTrue(out.contains("§a● §fgun_tacz_m4a1 §8| §e$3100 §8| §7M4A1") && out.contains("§a● §fgun_tacz_awp §8| §e$5000"), out);
        assertTrue(out.contains("§a● §farmor_vest §8| §e$650") && out.contains("§a● §farmor_helmet §8| §e$350"), out);
        // The vest is Tactical Gear's middle chestplate, with the weight from the gear's own table.
        assertTrue(out.contains("Weight: §e0.05 §8| §fSpeed: §c\u22125%"), out);
        assertTrue(out.contains("Search & Destroy modes registered. Ready items: 60, LRTactical grenades: 5"), out);
        assertTrue(out.contains("§eSNIPERS\n[console] §8• §fgun_tacz_kar98 §8| §fKar98 §8| §a$3900"), out);
    }

    @Test
    @Order(9)
    void theMatchStartsAndPreparationSellsByPriceLimitAndSideAndTheMenuBuysAndRefunds() {
        // Four ready players and 240 ticks bring round 1 into preparation. Alice, a defender, buys
        // the kit for $400; Bob, an attacker, is refused it, buys one M67 for $300 and is then
        // stopped by its limit of 1; Carl buys a smoke and refunds it for +$300.
        String out = host.run("client Carl", "join Carl", "join Dan", "as Carl /lz match join", "as Dan /lz match join", "as Alice /lz ready",
                "as Bob /lz ready", "as Carl /lz ready", "as Dan /lz ready", "tick 240", "/lz round",
                "as Alice /lz buy purchase defuse_kit", "as Bob /lz buy purchase defuse_kit", "as Bob /lz buy purchase grenade_m67",
                "as Bob /lz buy purchase grenade_m67", "as Carl /lz buy purchase grenade_smoke", "as Carl /lz buy refund");
        assertTrue(out.contains("Carl joined as participant | team red") && out.contains("Dan joined as participant | team blue"), out);
        assertTrue(out.contains("ROUND-1 §epreparing") && out.contains("Round: §e1"), out);
        assertTrue(out.contains("[Alice] §6FenvanexZERO §8» §aDefuse kit for $400"), out);
        assertTrue(out.contains("[Bob] FenvanexZERO: Item unavailable for your side"), out);
        assertTrue(out.contains("M67 frag grenade for $300") && out.contains("[Bob] FenvanexZERO: Item limit reached: 1"), out);
        assertTrue(out.contains("[Carl] §6FenvanexZERO §8» §aPurchase refunded: +$300"), out);

        // Carl's client: G opens the radial menu; Pistols is the first of eight categories, the M1911 the second pistol.
        String menu = host.run("key key.lozariszero.open_class_menu", "click 351 68", "click 389 151", "screen",
                "click 150 220", "screen", "key key.lozariszero.open_class_menu");
        // Worked: Carl's $1000 minus the $450 M1911 leaves $550, and the refund adds $450, so the
        // header shows $1000 again.
        assertTrue(menu.contains("Round 1 • Attackers • $550") && menu.contains("M1911 for $450. Left: $550"), menu);
        assertTrue(menu.contains("Purchase refunded: +$450") && menu.contains("Round 1 • Attackers • $1000"), menu);
    }

    @Test
    @Order(10)
    void inTheLiveRoundAThrownGrenadeHurtsAndCountsAReleasedC4IsNotThrownAndAJumpReachesTheJumpEngine() {
        // Bob stands 8 blocks from Alice along z with yaw 0, which in Minecraft faces +z, and
        // throws the slot 0 item toward her. Block 220 64 220 is the map's anchor stone; it is
        // broken here so the twelfth test can check that the restore puts it back.
        String out = until(RoundPhase.ACTIVE) + host.run("/lz round", "player Bob", "break Bob 220 64 220", "tp Alice 215.5 64 215.5",
                "tp Bob 215.5 64 207.5 0 0", "select Bob 0", "use Bob", "tick 5", "release Bob", "tick 50", "/lz combat");
        assertTrue(out.contains("ROUND-1 §eactive") && out.contains("slot 2: lrtactical:melee x1 {MeleeWeaponId:\"lrtactical:karambit\""), out);
        // Damage is read as the drop from 20 health, and the combat line must report the same
        // amount to one decimal place.
        float lost = 20.0F - player("Alice").m_21223_();
        assertTrue(lost > 0.0F && out.contains(String.format("Bob §8| §a0K §c0D §b0A §8| §60 HS §8| §e%.1f dmg", lost)), out);

        // Away from sites A and B the C4 use is refused, and the held item carries the
        // safe-release flag instead of being thrown.
        String c4 = host.run("/lz bomb give Bob", "select Bob 4", "use Bob", "tick 5", "release Bob", "player Bob");
        assertTrue(c4.contains("[Bob] §ePlanting can only start on site A or B") && c4.contains("LozarisZeroC4SafeRelease:1b"), c4);
        // The box spans 150 to 300 on x and z around the arena, and no LRTactical entity may be in
        // it, so the released C4 left nothing in the world.
        assertTrue(player("Bob").m_9236_().m_6249_(null, new AABB(150, 0, 150, 300, 128, 300), LrTacticalBridge::isLrTacticalEntity).isEmpty());

        // Carl's client was opened in the ninth test, so the jump goes through the client jump
        // engine and leaves fatigue above 0.
        host.run("jump Carl");
        assertTrue(ClientJumpEngine.fatigue() > 0.0D);
    }

    @Test
    @Order(11)
    void inTheLiveRoundTheParkourPolicyCutsARollAtItsCapsAndDeniesAWallRun() {
        String out = until(RoundPhase.ACTIVE) + host.run("parkour Carl roll", "tick 12", "parkour Carl horizontal_wall_run");
        // A roll runs 10 ticks and 4 blocks where nothing limits it; here it stops past its 2.4 blocks.
        assertTrue(out.contains("[parkour] Carl roll started") && out.contains("[parkour] Carl roll stopped after 7 ticks, 2.7 blocks"), out);
        // Under the round policy the horizontal wall run is refused outright rather than capped.
        assertTrue(out.contains("[parkour] Carl horizontal_wall_run refused"), out);
    }

    @Test
    @Order(12)
    void theCarrierPlantsAtASiteADefenderWithAKitDefusesAndBrokenBlocksAreBackAfterTheRestore() {
        // Bob plants at site A by holding use for 85 ticks. Alice then stands 2 blocks further
        // along z, facing back with yaw 180, and defuses by sneaking: 20 ticks to the progress
        // check, then 80 more to finish.
        String out = host.run("tp Bob 210.5 64 230.5 0 90", "select Bob 4", "use Bob", "tick 85", "release Bob", "/lz bomb",
                "tp Alice 210.5 64 232.5 180 40", "sneak Alice on", "tick 20", "/lz bomb", "tick 80", "sneak Alice off",
                "/lz round", "/lz economy");
        assertTrue(out.contains("[Carl] §a+$300 §8• §7planting the bomb") && out.contains("BOMB-1 §eplanted"), out);
        assertTrue(out.contains("[Alice] §aDefusing §8• §fdefuse kit") && out.contains("Progress: §e18§7/§e90"), out);
        assertTrue(out.contains("[Dan] §a+$300 §8• §7defusing the bomb") && out.contains("Reason: §7bomb_defused"), out);
        assertTrue(out.contains("[Bob] §a+$1800 §8• §7round loss") && out.contains("[Dan] §a+$3250 §8• §7round win"), out);
        // Dan's balance traced: the $1000 start, plus $300 for the team's defuse, plus the $3250
        // round win, makes $4550, of which $3550 was earned.
        assertTrue(out.contains("Dan §8| §a$4550 §8| §7earned $3550"), out);

        // Before the restore the broken anchor stone is still air; once round 2 reaches
        // preparation, the same block must be stone again.
        assertTrue(host.run("block 220 64 220").contains("minecraft:air"));
        String next = until(RoundPhase.PREPARING) + host.run("/lz round", "block 220 64 220");
        assertTrue(next.contains("[Alice] §eSpectator mode §8• §7the map is being restored"), next);
        assertTrue(next.contains("ROUND-1 §epreparing") && next.contains("Round: §e2"), next);
        assertTrue(next.contains("[block] 220 64 220: minecraft:stone"), next);
    }

    @Test
    @Order(13)
    void withoutAKitTheDefuseTakesLongerAndAPlantLeftAloneExplodesThroughAReconnect() {
        // Same plant as before, but Dan defuses without a kit. After 100 ticks progress is 98 of
        // the 160 needed, against 90 with a kit, and the 70 further ticks finish it.
        String out = until(RoundPhase.ACTIVE) + host.run("/lz bomb give Bob", "tp Bob 210.5 64 230.5 0 90", "select Bob 4", "use Bob", "tick 85",
                "release Bob", "tp Dan 210.5 64 232.5 180 40", "sneak Dan on", "tick 100", "/lz bomb", "tick 70", "sneak Dan off",
                "/lz round");
        assertTrue(out.contains("[Dan] §eDefusing §8• §7no kit") && out.contains("Progress: §e98§7/§e160"), out);
        assertTrue(out.contains("Round: §e2 §8| §fFinished: §e2") && out.contains("Reason: §7bomb_defused"), out);

        // Dan leaves and comes back while the bomb is planted; the planted bomb keeps its fuse.
        String alone = until(RoundPhase.ACTIVE) + host.run("/lz bomb give Bob", "tp Bob 210.5 64 230.5 0 90", "select Bob 4", "use Bob",
                "tick 85", "release Bob", "leave Dan", "join Dan", "tick 820", "/lz round", "/lz economy");
        // 820 ticks after the plant is past the fuse, so the bomb explodes even though Dan left
        // and reconnected, and red wins the round.
        assertTrue(alone.contains("§c§lBOMB EXPLODED") && alone.contains("Reason: §7bomb_exploded"), alone);
        // Score after three finished rounds: red has 1, from the explosion, and blue has 2, from
        // two defuses; Carl, on red, gets the $3250 win.
        assertTrue(alone.contains("Score: §c1 §8: §92") && alone.contains("[Carl] §a+$3250 §8• §7round win"), alone);
    }

    @Test
    @Order(14)
    void anEliminatedPlayersSpectateKeysFollowALivingTeamMate() {
        // Bob attacks with slot 2, the karambit shown in the tenth test, and eliminates Alice; her
        // client then gets 40 ticks to receive her new state.
        String out = until(RoundPhase.ACTIVE) + host.run("select Bob 2", "tp Alice 215.5 64 215.5", "tp Bob 215.5 64 214.5",
                "attack Bob Alice 30", "client Alice", "tick 40");
        assertTrue(out.contains("[Alice] §7You are out until the end of the round"), out);
        String keys = host.run("key key.lozariszero.spectate_next", "player Alice");
        // Dan is Alice's only living blue teammate, so spectate_next lands on him, and on the
        // server the entity she follows is Dan's player.
        assertTrue(keys.contains("[Alice] §7Spectating: §fDan") && keys.contains("| spectator |"), keys);
        assertTrue(player("Alice").m_8954_() == player("Dan"));
    }

    // Ticks into the next round phase given; a restore between rounds reads the snapshot on its own thread.
    private static String until(RoundPhase phase) {
        // The condition stays true while there is no round state or the round is in another phase.
        return host.until(() -> RoundManager.get().state(host.launcher().server()).filter(round -> round.phase() == phase).isEmpty());
    }

    private static ServerPlayer player(String name) {
        return host.launcher().server().m_6846_().m_11255_(name);
    }
}
