/*
 * Keeps every arena's convoy route in world saved data, keyed by the normalized arena id. load
 * rebuilds the routes from the "Routes" list, and m_7176_ writes them back in the same shape. get,
 * ensure, set and remove read or change the map, and a change calls m_77762_. Arena ids are
 * trimmed and lowercased both here and in ConvoyRouteDefinition, so a lookup with "Arena1 " finds
 * the route stored as "arena1".
 */
package com.fenvanex.zero.mode.convoy.route;

import com.fenvanex.zero.mode.convoy.ConvoyRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-persistent route ledger keyed by arena ID. */
public final class ConvoyRouteSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_convoy_routes";

    /**
     * Insertion-ordered, so routes are saved in the order they were first added.
     */
    private final Map<String, ConvoyRouteDefinition> routes = new LinkedHashMap<>();

    /**
     * Goes through storage reached from the server, passing load for existing data and the
     * constructor for a new ledger under DATA_NAME.
     */
    public static ConvoyRouteSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConvoyRouteSavedData::load, ConvoyRouteSavedData::new, DATA_NAME);
    }

    public static ConvoyRouteSavedData load(CompoundTag root) {
        ConvoyRouteSavedData data = new ConvoyRouteSavedData();
        ListTag list = root.m_128437_("Routes", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            String arenaId = tag.m_128461_("ArenaId");
            // Entries with a blank arena id are skipped instead of being stored under the empty
            // key.
            if (arenaId.isBlank()) continue;
            // The Has flags decide whether a point is present, so an unset point stays null
            // instead of being read as a coordinate.
            BlockPos start = tag.m_128471_("HasStart") ? readPos(tag, "Start") : null;
            BlockPos destination = tag.m_128471_("HasDestination") ? readPos(tag, "Destination") : null;
            ListTag checkpointTags = tag.m_128437_("Checkpoints", 10);
            ArrayList<ConvoyCheckpoint> checkpoints = new ArrayList<>();
            for (int checkpointIndex = 0; checkpointIndex < checkpointTags.size(); checkpointIndex++) {
                CompoundTag checkpointTag = checkpointTags.m_128728_(checkpointIndex);
                String id = ConvoyCheckpoint.normalizeId(checkpointTag.m_128461_("Id"));
                // Checkpoints whose normalized id is blank are dropped. A missing BonusSeconds
                // falls back to ConvoyRules.DEFAULT_CHECKPOINT_BONUS_SECONDS.
                if (id.isBlank()) continue;
                checkpoints.add(new ConvoyCheckpoint(
                        id,
                        readPos(checkpointTag, "Pos"),
                        checkpointTag.m_128441_("BonusSeconds") ? checkpointTag.m_128451_("BonusSeconds") : ConvoyRules.DEFAULT_CHECKPOINT_BONUS_SECONDS));
            }
            ConvoyRouteDefinition route = new ConvoyRouteDefinition(
                    arenaId,
                    tag.m_128461_("Dimension"),
                    start,
                    checkpoints,
                    destination,
                    tag.m_128454_("UpdatedAt"));
            // The key is the record's normalized id, so a later entry with the same id in a
            // different case replaces the earlier one.
            data.routes.put(route.arenaId(), route);
        }
        return data;
    }

    public Optional<ConvoyRouteDefinition> get(String rawArenaId) {
        return Optional.ofNullable(routes.get(normalizeArenaId(rawArenaId)));
    }

    public ConvoyRouteDefinition ensure(String rawArenaId, long timestamp) {
        String arenaId = normalizeArenaId(rawArenaId);
        // m_77762_ runs only when a new empty route is created, not when an existing one is
        // returned.
        return routes.computeIfAbsent(arenaId, key -> {
            m_77762_();
            return ConvoyRouteDefinition.empty(key, timestamp);
        });
    }

    public void set(ConvoyRouteDefinition route) {
        // The key comes from route.arenaId(), which the record has already normalized, so it
        // matches what get looks up; m_77762_ runs on every call.
        routes.put(route.arenaId(), route);
        m_77762_();
    }

    public boolean remove(String rawArenaId) {
        // Returns true, and calls m_77762_, only if a route was present.
        boolean changed = routes.remove(normalizeArenaId(rawArenaId)) != null;
        if (changed) m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (ConvoyRouteDefinition route : routes.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("ArenaId", route.arenaId());
            tag.m_128359_("Dimension", route.dimension());
            tag.m_128379_("HasStart", route.hasStart());
            if (route.hasStart()) writePos(tag, "Start", route.start());
            tag.m_128379_("HasDestination", route.hasDestination());
            if (route.hasDestination()) writePos(tag, "Destination", route.destination());
            ListTag checkpointTags = new ListTag();
            for (ConvoyCheckpoint checkpoint : route.checkpoints()) {
                CompoundTag checkpointTag = new CompoundTag();
                checkpointTag.m_128359_("Id", checkpoint.id());
                writePos(checkpointTag, "Pos", checkpoint.pos());
                checkpointTag.m_128405_("BonusSeconds", checkpoint.bonusSeconds());
                checkpointTags.add(checkpointTag);
            }
            tag.m_128365_("Checkpoints", checkpointTags);
            tag.m_128356_("UpdatedAt", route.updatedAt());
            list.add(tag);
        }
        root.m_128365_("Routes", list);
        return root;
    }

    private static void writePos(CompoundTag tag, String prefix, BlockPos pos) {
        // Stores a position as three int keys built from the prefix, such as StartX, StartY and
        // StartZ.
        tag.m_128405_(prefix + "X", pos.m_123341_());
        tag.m_128405_(prefix + "Y", pos.m_123342_());
        tag.m_128405_(prefix + "Z", pos.m_123343_());
    }

    private static BlockPos readPos(CompoundTag tag, String prefix) {
        return new BlockPos(
                tag.m_128451_(prefix + "X"),
                tag.m_128451_(prefix + "Y"),
                tag.m_128451_(prefix + "Z"));
    }

    private static String normalizeArenaId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
