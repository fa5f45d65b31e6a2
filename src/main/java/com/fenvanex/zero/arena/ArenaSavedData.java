/*
 * Keeps every arena record in one SavedData entry stored under DATA_NAME. get fetches or creates
 * it through the server data storage, using load as the reader and the constructor as the factory.
 * load rebuilds records from the "Arenas" list and skips bad entries, and m_7176_ writes them back
 * with the same keys. put and remove change the insertion-ordered map and call m_77762_, and
 * records() returns a sorted copy.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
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

/**
 * Persistance globale des arènes physiques.
 */
public final class ArenaSavedData extends SavedData {
    /**
     * Renaming this would make the server look up the data under a different name, so existing
     * arenas would not be loaded.
     */
    private static final String DATA_NAME = "lozariszero_arenas";
    /**
     * The id is the key, so a later entry with the same id replaces an earlier one. Insertion
     * order is also the order m_7176_ writes in.
     */
    private final Map<String, ArenaRecord> records = new LinkedHashMap<>();

    public static ArenaSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ArenaSavedData::load,
                ArenaSavedData::new,
                DATA_NAME);
    }

    /**
     * Each entry has its own try block, so an entry that throws, such as one with a malformed
     * dimension id, is logged and skipped while the rest still load.
     */
    public static ArenaSavedData load(CompoundTag root) {
        ArenaSavedData data = new ArenaSavedData();
        // 10 = compound tag type
        ListTag list = root.m_128437_("Arenas", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            try {
                String id = tag.m_128461_("Id");
                ResourceLocation dimensionId = new ResourceLocation(tag.m_128461_("Dimension"));
                ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                int[] anchor = tag.m_128465_("Anchor");
                // An unknown state name keeps the record and loads it as ERROR.
                ArenaState state = ArenaState.fromCommandName(tag.m_128461_("State")).orElse(ArenaState.ERROR);
                // Records with an invalid id or an anchor that is not three ints are dropped
                // without any log.
                if (!ArenaManager.validArenaId(id) || anchor.length != 3) {
                    continue;
                }
                // Bounds stay null unless both Min and Max hold three values. m_7176_ writes them
                // only when bounds exist, so a missing pair survives a save and reload.
                SelectionBounds bounds = null;
                int[] minimum = tag.m_128465_("Min");
                int[] maximum = tag.m_128465_("Max");
                if (minimum.length == 3 && maximum.length == 3) {
                    bounds = new SelectionBounds(
                            new BlockPos(minimum[0], minimum[1], minimum[2]),
                            new BlockPos(maximum[0], maximum[1], maximum[2]));
                }
                ArenaWaitingPoint waitingPoint = readWaitingPoint(tag);
                // m_7176_ writes a null map id or error as "", so after a reload these fields hold
                // "" rather than null.
                data.records.put(id, new ArenaRecord(id, dimension,
                        new BlockPos(anchor[0], anchor[1], anchor[2]), waitingPoint, state,
                        tag.m_128461_("CurrentMap"), tag.m_128461_("DeploymentId"), bounds,
                        tag.m_128461_("Error"), tag.m_128454_("UpdatedAt")));
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Ignoring an invalid FenvanexZERO arena record", exception);
            }
        }
        return data;
    }

    /**
     * A waiting point exists only when WaitDimension is a string tag. The coordinates are read as
     * doubles and the angles as floats, matching how they are written.
     */
    private static ArenaWaitingPoint readWaitingPoint(CompoundTag tag) {
        // 8 = string tag type
        if (!tag.m_128425_("WaitDimension", 8)) {
            return null;
        }
        ResourceLocation dimensionId = new ResourceLocation(tag.m_128461_("WaitDimension"));
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        return new ArenaWaitingPoint(
                dimension,
                tag.m_128459_("WaitX"),
                tag.m_128459_("WaitY"),
                tag.m_128459_("WaitZ"),
                tag.m_128457_("WaitYaw"),
                tag.m_128457_("WaitPitch"));
    }

    public Optional<ArenaRecord> get(String id) {
        return Optional.ofNullable(records.get(id));
    }

    /**
     * Returns a new unmodifiable list sorted by id, so callers can put or remove while they
     * iterate over it.
     */
    public Collection<ArenaRecord> records() {
        return records.values().stream()
                .sorted(Comparator.comparing(ArenaRecord::id))
                .toList();
    }

    /**
     * Replaces any record with the same id and calls m_77762_.
     */
    public void put(ArenaRecord record) {
        records.put(record.id(), record);
        m_77762_();
    }

    /**
     * An unknown id returns false and calls nothing, so m_77762_ runs only on a real removal.
     */
    public boolean remove(String id) {
        if (records.remove(id) == null) {
            return false;
        }
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (ArenaRecord record : records.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Id", record.id());
            tag.m_128359_("Dimension", record.dimension().m_135782_().toString());
            tag.m_128385_("Anchor", new int[] {
                    record.anchor().m_123341_(), record.anchor().m_123342_(), record.anchor().m_123343_()
            });
            if (record.waitingPoint() != null) {
                ArenaWaitingPoint point = record.waitingPoint();
                tag.m_128359_("WaitDimension", point.dimension().m_135782_().toString());
                tag.m_128347_("WaitX", point.x());
                tag.m_128347_("WaitY", point.y());
                tag.m_128347_("WaitZ", point.z());
                tag.m_128350_("WaitYaw", point.yaw());
                tag.m_128350_("WaitPitch", point.pitch());
            }
            tag.m_128359_("State", record.state().commandName());
            tag.m_128359_("CurrentMap", record.currentMapId() == null ? "" : record.currentMapId());
            tag.m_128359_("DeploymentId", record.deploymentId());
            tag.m_128359_("Error", record.error() == null ? "" : record.error());
            tag.m_128356_("UpdatedAt", record.updatedAt());
            if (record.bounds() != null) {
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
            }
            list.add(tag);
        }
        root.m_128365_("Arenas", list);
        return root;
    }
}
