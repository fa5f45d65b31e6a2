/*
 * Keeps deployment records in world saved data, keyed by deployment id and kept in insertion
 * order. get(server) passes load, the constructor and DATA_NAME to the server's storage lookup to
 * obtain the shared instance. put and remove change the map and then call the inherited m_77762_.
 * m_7176_ writes each record as a compound in a "Deployments" list, and load reads that list back
 * while skipping malformed entries.
 */
package com.fenvanex.zero.map.deployment;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class MapDeploymentSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_map_deployments";
    /**
     * A LinkedHashMap keeps records in insertion order. Putting an existing id replaces the value
     * but keeps its position, and the saved list follows this order.
     */
    private final Map<String, MapDeploymentRecord> records = new LinkedHashMap<>();

    public static MapDeploymentSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MapDeploymentSavedData::load,
                MapDeploymentSavedData::new,
                DATA_NAME
        );
    }

    public static MapDeploymentSavedData load(CompoundTag root) {
        MapDeploymentSavedData data = new MapDeploymentSavedData();
        ListTag list = root.m_128437_("Deployments", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            try {
                String id = tag.m_128461_("Id");
                String mapId = tag.m_128461_("MapId");
                // A malformed dimension string makes ResourceLocation throw. The catch below then
                // drops only this entry, and the rest of the list still loads.
                ResourceLocation dimensionId = new ResourceLocation(tag.m_128461_("Dimension"));
                ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                int[] anchor = tag.m_128465_("Anchor");
                int[] minimum = tag.m_128465_("Min");
                int[] maximum = tag.m_128465_("Max");
                // An unknown or missing mode name falls back to EXACT instead of rejecting the
                // record.
                MapPlacementMode mode = MapPlacementMode.fromCommandName(tag.m_128461_("Mode"))
                        .orElse(MapPlacementMode.EXACT);
                // Entries with a blank id or map id, or with any coordinate array not exactly
                // three long, are skipped without a log message.
                if (id.isBlank() || mapId.isBlank() || anchor.length != 3 || minimum.length != 3 || maximum.length != 3) {
                    continue;
                }
                // If two saved entries share an id, the later one overwrites the earlier.
                data.records.put(id, new MapDeploymentRecord(
                        id,
                        mapId,
                        dimension,
                        new BlockPos(anchor[0], anchor[1], anchor[2]),
                        new SelectionBounds(
                                new BlockPos(minimum[0], minimum[1], minimum[2]),
                                new BlockPos(maximum[0], maximum[1], maximum[2])
                        ),
                        mode,
                        tag.m_128454_("DeployedAt")
                ));
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Ignoring an invalid FenvanexZERO map deployment record", exception);
            }
        }
        return data;
    }

    public Optional<MapDeploymentRecord> get(String id) {
        return Optional.ofNullable(records.get(id));
    }

    public Collection<MapDeploymentRecord> records() {
        // Returns a copy, so callers cannot change the stored records and do not see later
        // changes.
        return List.copyOf(records.values());
    }

    public void put(MapDeploymentRecord record) {
        // A record with an existing id replaces the old one.
        records.put(record.id(), record);
        m_77762_();
    }

    public boolean remove(String id) {
        // m_77762_ is only called when something was actually removed. An unknown id returns
        // false.
        if (records.remove(id) == null) {
            return false;
        }
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (MapDeploymentRecord record : records.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Id", record.id());
            tag.m_128359_("MapId", record.mapId());
            // The dimension is stored as its location string, which load parses back into a
            // ResourceKey.
            tag.m_128359_("Dimension", record.dimension().m_135782_().toString());
            // Coordinates are written as three-element arrays in the same order that load passes
            // them to BlockPos. Load rejects any array of another length.
            tag.m_128385_("Anchor", new int[] {record.anchor().m_123341_(), record.anchor().m_123342_(), record.anchor().m_123343_()});
            tag.m_128385_("Min", new int[] {
                    record.bounds().min().m_123341_(),
                    record.bounds().min().m_123342_(),
                    record.bounds().min().m_123343_()
            });
            tag.m_128385_("Max", new int[] {
                    record.bounds().max().m_123341_(),
                    record.bounds().max().m_123342_(),
                    record.bounds().max().m_123343_()
            });
            // The mode is stored by its command name because load reads it back with
            // fromCommandName.
            tag.m_128359_("Mode", record.mode().commandName());
            tag.m_128356_("DeployedAt", record.deployedAt());
            list.add(tag);
        }
        root.m_128365_("Deployments", list);
        return root;
    }
}
