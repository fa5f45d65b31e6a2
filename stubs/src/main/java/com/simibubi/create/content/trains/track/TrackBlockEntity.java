// Stand-in for Create's com.simibubi.create.content.trains.track.TrackBlockEntity: the pieces this track joins,
// saved as "Connections" (each with "Primary" and "Positions": this piece, then the other relative to it).
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends BlockEntity {
    // Joined piece, relative to this one -> whether this piece holds the join as a curve's primary
    // end; the joins here are straight, so none does.
    public final Map<BlockPos, Boolean> connections = new LinkedHashMap<>();

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    // Rebuilt from the track that now lies beside this piece.
    public void validateConnections() {
        connections.clear();
        for (BlockPos beside : TrackPropagator.trackBeside(f_58857_, m_58899_())) {
            connections.put(beside.m_121996_(m_58899_()), false);
        }
    }

    // A piece that is in no graph yet joins one with the track it connects to.
    public void lazyTick() {
        if (Create.RAILWAYS.graphAt(f_58857_, m_58899_()) == null) {
            TrackPropagator.onRailAdded(f_58857_, m_58899_(), f_58857_.m_8055_(m_58899_()));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Boolean> connection : connections.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128379_("Primary", connection.getValue());
            ListTag positions = new ListTag();
            positions.add(NbtUtils.m_129224_(BlockPos.f_121853_));
            positions.add(NbtUtils.m_129224_(connection.getKey()));
            entry.m_128365_("Positions", positions);
            list.add(entry);
        }
        tag.m_128365_("Connections", list);
    }

    @Override
    protected void m_142466_(CompoundTag tag) {
        connections.clear();
        ListTag list = tag.m_128437_("Connections", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            ListTag positions = entry.m_128437_("Positions", 10);
            if (positions.size() > 1) connections.put(NbtUtils.m_129239_(positions.m_128728_(1)), entry.m_128471_("Primary"));
        }
    }
}
