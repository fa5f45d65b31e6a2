// Stand-in for Create's com.simibubi.create.content.trains.station.StationBlockEntity: the station's hold on the
// track beside it (saved as "Id"), its assembly corridor along that track, and assembly: the blocks glued to a
// bogey standing on the corridor leave the world as one carriage of a new train.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StationBlockEntity extends BlockEntity {
    // Longest corridor a station looks along.
    public static final int MAX_ASSEMBLY_LENGTH = 128;

    public TrackTargetingBehaviour edgePoint = new TrackTargetingBehaviour(UUID.randomUUID());
    public Direction assemblyDirection;
    public int assemblyLength;
    public AssemblyException lastException;
    private boolean assembling;

    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public GlobalStation getStation() {
        return edgePoint.edgePoint;
    }

    public Direction getAssemblyDirection() {
        return assemblyDirection;
    }

    public boolean isAssembling() {
        return assembling;
    }

    // The track beside the station, the way along it with the longest straight run, and that run's
    // length; once that track is in a graph, the station takes its place on it.
    public void refreshAssemblyInfo() {
        assemblyDirection = null;
        assemblyLength = 0;
        List<BlockPos> beside = TrackPropagator.trackBeside(f_58857_, m_58899_());
        BlockPos track = beside.isEmpty() ? null : beside.get(0);
        edgePoint.setTargetTrack(track);
        if (track == null) return;
        for (Direction way : Direction.values()) {
            int run = 0;
            while (!way.m_122434_().m_122478_() && run < MAX_ASSEMBLY_LENGTH && TrackPropagator.isTrack(f_58857_, track.m_5484_(way, run))) run++;
            if (run > assemblyLength) {
                assemblyLength = run;
                assemblyDirection = way;
            }
        }
        TrackGraph graph = Create.RAILWAYS.graphAt(f_58857_, track);
        if (edgePoint.edgePoint == null && graph != null) edgePoint.edgePoint = new GlobalStation();
    }

    // Only a station on a graph with no train standing at it can assemble one.
    public boolean enterAssemblyMode(ServerPlayer sender) {
        refreshAssemblyInfo();
        assembling = getStation() != null && getStation().getPresentTrain() == null && assemblyLength > 0;
        return assembling;
    }

    public void exitAssemblyMode() {
        assembling = false;
    }

    // What went wrong is kept in lastException.
    public void assemble(UUID playerUUID) {
        lastException = null;
        try {
            // The reasons in this stub are plain English text, while Create's assembly failures
            // carry translated messages.
            if (!assembling) throw new AssemblyException("The station is not in assembly mode");
            assembleTrain();
        } catch (AssemblyException exception) {
            lastException = exception;
        }
    }

    private void assembleTrain() throws AssemblyException {
        BlockPos track = edgePoint.getGlobalPosition();
        List<BlockPos> bogeys = new ArrayList<>();
        for (int along = 0; along < assemblyLength; along++) {
            BlockPos above = track.m_5484_(assemblyDirection, along).m_7494_();
            if (f_58857_.m_8055_(above).m_60713_(Create.SMALL_BOGEY.get())) bogeys.add(above);
        }
        if (bogeys.isEmpty()) throw new AssemblyException("No bogey stands on the track by the station");
        Set<SuperGlueEntity> glue = new LinkedHashSet<>();
        for (BlockPos bogey : bogeys) glue.addAll(f_58857_.m_6443_(SuperGlueEntity.class, new AABB(bogey).m_82400_(0.01D), entity -> true));
        // Glue that touches glue holds on too.
        for (boolean grown = true; grown; ) {
            grown = false;
            for (SuperGlueEntity held : List.copyOf(glue)) {
                grown |= glue.addAll(f_58857_.m_6443_(SuperGlueEntity.class, held.m_20191_().m_82400_(0.01D), entity -> true));
            }
        }
        Set<BlockPos> glued = new LinkedHashSet<>();
        for (SuperGlueEntity held : glue) {
            AABB box = held.m_20191_();
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_ - 0.5D, box.f_82292_ - 0.5D, box.f_82293_ - 0.5D))) {
                BlockState state = f_58857_.m_8055_(pos);
                if (box.m_82390_(Vec3.m_82512_(pos)) && !state.m_60795_() && !(state.m_60734_() instanceof ITrackBlock)
                        && !(state.m_60734_() instanceof StationBlock)) {
                    glued.add(pos.m_7949_());
                }
            }
        }
        BlockPos anchor = bogeys.stream().filter(glued::contains).findFirst()
                .orElseThrow(() -> new AssemblyException("No glue holds the bogey by the station"));
        Contraption contraption = new Contraption();
        for (BlockPos pos : glued) {
            BlockPos local = pos.m_121996_(anchor);
            contraption.getBlocks().put(local, new StructureBlockInfo(local, f_58857_.m_8055_(pos), null));
            f_58857_.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        glue.forEach(SuperGlueEntity::m_146870_);
        Train train = new Train(UUID.randomUUID(), Component.m_237113_(Create.RAILWAYS.nextTrainName()));
        Create.RAILWAYS.addTrain(train);
        // This stub makes a single carriage, at index 0, however many bogeys stand on the
        // corridor, unlike Create, which can split the glued blocks into several carriages of one
        // train.
        f_58857_.m_7967_(new CarriageContraptionEntity(f_58857_, new Carriage(train, 0), contraption, assemblyDirection, anchor));
        train.arriveAt(getStation());
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        tag.m_128362_("Id", edgePoint.id);
    }

    @Override
    protected void m_142466_(CompoundTag tag) {
        if (tag.m_128403_("Id")) edgePoint.id = tag.m_128342_("Id");
    }
}
