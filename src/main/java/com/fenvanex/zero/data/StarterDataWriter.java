/*
 * Creates the data root with one folder per DataCategory, then writes a README and seven JSON
 * templates: three game modes, a map, a shop item, a rotation and an NPC spawn. Each file is
 * written only when it is absent, so files already on disk are kept as they are. The templates
 * refer to each other by id: the rotation and the NPC spawn name the map "training_ground", the
 * rotation lists the three mode ids, and the map's spawn groups match those of the team deathmatch
 * mode.
 */
package com.fenvanex.zero.data;

import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StarterDataWriter {
    /**
     * Plain-text guide for server owners; the folders and commands it lists are text only and are
     * not checked by anything in this class.
     */
    private static final String README = """
        FenvanexZERO data directory
        ===========================

        The mod reads JSON definitions from these folders:
        - maps
        - modes
        - shop
        - rotations
        - npc_spawns
        - classes (managed by /lz class reload)

        Official game modes and the native arsenal are available without copying JSON.
        Files prefixed with starter_ are optional server override templates.
        Use /lz data reload after editing files and /lz data issues to inspect errors.
        Existing files are never overwritten by the mod.
        """;

    /**
     * Enabled two-team template whose spawn groups "red" and "blue" match the group fields of the
     * starter map's spawn points.
     */
    private static final String MODE = """
        {
          "schemaVersion": 1,
          "id": "team_deathmatch",
          "displayName": "Team Deathmatch",
          "enabled": true,
          "equipmentPolicy": "class_loadout",
          "type": "team_deathmatch",
          "minPlayers": 2,
          "maxPlayers": 24,
          "teamCount": 2,
          "scoreLimit": 50,
          "timeLimitSeconds": 300,
          "roundBased": false,
          "respawnEnabled": true,
          "friendlyFire": false,
          "overtimeEnabled": true,
          "overtimeSeconds": 120,
          "spawnGroups": ["red", "blue"],
          "requiredObjectives": [],
          "tags": ["starter"]
        }
        """;

    /**
     * Same team setup as team deathmatch, but with a score limit of 200 and objectives "a", "b"
     * and "c"; the starter map defines no objectives and lists only team_deathmatch in
     * supportedModes.
     */
    private static final String DOMINATION_MODE = """
        {
          "schemaVersion": 1,
          "id": "domination",
          "displayName": "Domination",
          "enabled": true,
          "equipmentPolicy": "class_loadout",
          "type": "domination",
          "minPlayers": 2,
          "maxPlayers": 24,
          "teamCount": 2,
          "scoreLimit": 200,
          "timeLimitSeconds": 300,
          "roundBased": false,
          "respawnEnabled": true,
          "friendlyFire": false,
          "overtimeEnabled": true,
          "overtimeSeconds": 120,
          "spawnGroups": ["red", "blue"],
          "requiredObjectives": ["a", "b", "c"],
          "tags": ["objective", "starter"]
        }
        """;

    /**
     * Round-based, with no respawn and equipment bought each round; it uses the spawn groups
     * attackers and defenders, while the starter map's spawn points use only red and blue.
     */
    private static final String SEARCH_DESTROY_MODE = """
        {
          "schemaVersion": 1,
          "id": "search_destroy",
          "displayName": "Подрыв",
          "enabled": true,
          "equipmentPolicy": "round_buy",
          "type": "search_destroy",
          "minPlayers": 2,
          "maxPlayers": 20,
          "teamCount": 2,
          "scoreLimit": 6,
          "timeLimitSeconds": 105,
          "roundBased": true,
          "respawnEnabled": false,
          "friendlyFire": false,
          "overtimeEnabled": false,
          "overtimeSeconds": 0,
          "spawnGroups": ["attackers", "defenders"],
          "requiredObjectives": [],
          "tags": ["rounds", "bomb", "starter"]
        }
        """;

    /**
     * Disabled map template in which each spawn point lies inside its team's buy zone. Red at x
     * -40.5 falls within -50..-30 and blue at x 40.5 within 30..50, both at y 65 within 63..72,
     * and all of it within the ±128 bounds.
     */
    private static final String MAP = """
        {
          "schemaVersion": 1,
          "id": "training_ground",
          "displayName": "Training Ground",
          "enabled": false,
          "minPlayers": 2,
          "maxPlayers": 16,
          "weight": 10,
          "cooldownMatches": 2,
          "supportedModes": ["team_deathmatch"],
          "bounds": {
            "minX": -128,
            "minY": 0,
            "minZ": -128,
            "maxX": 128,
            "maxY": 128,
            "maxZ": 128
          },
          "spawnPoints": [
            {"id": "red_01", "group": "red", "x": -40.5, "y": 65.0, "z": 0.5, "yaw": -90.0, "pitch": 0.0},
            {"id": "blue_01", "group": "blue", "x": 40.5, "y": 65.0, "z": 0.5, "yaw": 90.0, "pitch": 0.0}
          ],
          "objectives": [],
          "zones": [
            {
              "id": "red_buy",
              "type": "buy",
              "bounds": {"minX": -50, "minY": 63, "minZ": -10, "maxX": -30, "maxY": 72, "maxZ": 10}
            },
            {
              "id": "blue_buy",
              "type": "buy",
              "bounds": {"minX": 30, "minY": 63, "minZ": -10, "maxX": 50, "maxY": 72, "maxZ": 10}
            }
          ],
          "tags": ["starter", "small"]
        }
        """;

    /**
     * Passes ShopOverrideMaintenance.looksLikeShopItem, with a valid id and category, type
     * tacz_gun with a gunId and a non-negative price; it has no sourceItemId, so it is never
     * migrated. allowedModes and allowedTeams match the search_destroy mode and its defenders
     * group.
     */
    private static final String SHOP_ITEM = """
        {
          "schemaVersion": 1,
          "id": "starter_rifle",
          "displayName": "Starter Rifle",
          "enabled": false,
          "type": "tacz_gun",
          "category": "rifles",
          "gunId": "tacz:m4a1",
          "price": 3100,
          "killReward": 300,
          "maxPerPlayer": 1,
          "defaultAmmo": 30,
          "reserveAmmo": 90,
          "allowedModes": ["search_destroy"],
          "allowedTeams": ["defenders"],
          "equipmentSlot": "",
          "preferredSlot": 0,
          "count": 1,
          "tags": ["starter", "buy"]
        }
        """;

    /**
     * Uses schemaVersion 2, unlike the other templates, which use 1. Both "maps" and "entries" use
     * training_ground with the map's own range of 2 to 16 players, and the locked mode
     * team_deathmatch also appears in allowedModes.
     */
    private static final String ROTATION = """
        {
          "schemaVersion": 2,
          "id": "starter_rotation",
          "displayName": "Starter Rotation",
          "enabled": false,
          "strategy": "shuffle_bag",
          "candidateCount": 3,
          "historySize": 2,
          "modePolicy": "locked",
          "lockedMode": "team_deathmatch",
          "allowedModes": ["team_deathmatch", "domination", "search_destroy"],
          "maps": [
            {
              "mapId": "training_ground",
              "enabled": true,
              "weight": 10,
              "minPlayers": 2,
              "maxPlayers": 16
            }
          ],
          "entries": [
            {
              "mapId": "training_ground",
              "modeId": "team_deathmatch",
              "weight": 10,
              "minPlayers": 2,
              "maxPlayers": 16
            }
          ],
          "tags": ["starter"]
        }
        """;

    /**
     * Disabled vendor placed at x 0.5, z 0.5 near the centre of the starter map, at the spawn
     * height of y 65.
     */
    private static final String NPC_SPAWN = """
        {
          "schemaVersion": 1,
          "id": "training_vendor",
          "displayName": "Training Vendor",
          "enabled": false,
          "mapId": "training_ground",
          "entityId": "minecraft:villager",
          "role": "vendor",
          "team": "neutral",
          "x": 0.5,
          "y": 65.0,
          "z": 0.5,
          "yaw": 180.0,
          "pitch": 0.0,
          "behaviorPreset": "stationary_vendor",
          "loadoutId": "",
          "respawn": true
        }
        """;

    /**
     * Folders are created first because Files.writeString does not create missing parent folders.
     * An IOException stops the rest and is only logged: files written before the failure stay on
     * disk, later ones are skipped, and nothing reaches the caller.
     */
    public static void ensureStarterData(Path root) {
        try {
            Files.createDirectories(root);
            // createDirectories does nothing for folders that already exist, so calling this
            // method again on an existing root is harmless.
            for (DataCategory category : DataCategory.values()) {
                Files.createDirectories(root.resolve(category.directoryName()));
            }

            writeIfMissing(root.resolve("README.txt"), README);
            writeIfMissing(root.resolve("modes/starter_team_deathmatch.json"), MODE);
            writeIfMissing(root.resolve("modes/starter_domination.json"), DOMINATION_MODE);
            writeIfMissing(root.resolve("modes/starter_search_destroy.json"), SEARCH_DESTROY_MODE);
            writeIfMissing(root.resolve("maps/starter_training_ground.json"), MAP);
            writeIfMissing(root.resolve("shop/starter_rifle.json"), SHOP_ITEM);
            writeIfMissing(root.resolve("rotations/starter_rotation.json"), ROTATION);
            writeIfMissing(root.resolve("npc_spawns/starter_vendor.json"), NPC_SPAWN);
        } catch (IOException exception) {
            FenvanexZero.LOGGER.error("Unable to create FenvanexZERO starter data in {}", root, exception);
        }
    }

    private static void writeIfMissing(Path file, String content) throws IOException {
        // Only missing paths are written, so a server owner's edits to a template survive every
        // later call.
        if (Files.notExists(file)) {
            // stripIndent removes leading whitespace shared by every line before the text is saved
            // as UTF-8.
            Files.writeString(file, content.stripIndent(), StandardCharsets.UTF_8);
        }
    }

    private StarterDataWriter() {}
}
