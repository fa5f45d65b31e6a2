// Stand-in for Create's com.simibubi.create.content.trains.entity.CarriageContraptionEntity (create:carriage): a
// carriage's blocks riding on its bogeys; each tick it runs along its track by its train's speed and stalls the
// train where a bogey would leave the track. Its position is its anchor block's lowest corner.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CarriageContraptionEntity extends Entity {
    public UUID trainId;
    public int carriageIndex;
    private final Carriage carriage;
    private final Contraption contraption;
    // The way a positive speed runs.
    private final Direction forward;

    public CarriageContraptionEntity(Level level, Carriage carriage, Contraption contraption, Direction forward, BlockPos anchor) {
        super(Create.CARRIAGE, level);
        this.carriage = carriage;
        this.contraption = contraption;
        this.forward = forward;
        this.trainId = carriage.train.id;
        this.carriageIndex = carriage.index;
        m_6021_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public Contraption getContraption() {
        return contraption;
    }

    // The track here runs straight, so a carriage never turns: a local point only moves with it.
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        return m_20318_(partialTicks).m_82549_(local);
    }

    @Override
    public AABB m_20191_() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (BlockPos local : contraption.getBlocks().keySet()) {
            minX = Math.min(minX, local.m_123341_());
            minY = Math.min(minY, local.m_123342_());
            minZ = Math.min(minZ, local.m_123343_());
            maxX = Math.max(maxX, local.m_123341_() + 1);
            maxY = Math.max(maxY, local.m_123342_() + 1);
            maxZ = Math.max(maxZ, local.m_123343_() + 1);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82386_(m_20185_(), m_20186_(), m_20189_());
    }

    @Override
    public void tick() {
        super.tick();
        Train train = carriage.train;
        if (train.invalid || train.speed == 0.0D) return;
        Vec3 next = m_20182_().m_82520_(forward.m_122429_() * train.speed, 0.0D, forward.m_122431_() * train.speed);
        if (onTrack(next)) m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        else train.stall();
    }

    // Every bogey needs track right under its middle.
    private boolean onTrack(Vec3 position) {
        for (Map.Entry<BlockPos, StructureBlockInfo> block : contraption.getBlocks().entrySet()) {
            if (!block.getValue().state().m_60713_(Create.SMALL_BOGEY.get())) continue;
            Vec3 middle = position.m_82549_(Vec3.m_82512_(block.getKey()));
            if (!TrackPropagator.isTrack(level, BlockPos.m_274561_(middle.f_82479_, middle.f_82480_ - 1.0D, middle.f_82481_))) return false;
        }
        return true;
    }

    // A wrench takes the carriage apart: its blocks go back into the world where they stand now, and
    // its train is removed.
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!player.m_21120_(hand).m_150930_(Create.WRENCH.get())) return InteractionResult.PASS;
        for (Map.Entry<BlockPos, StructureBlockInfo> block : contraption.getBlocks().entrySet()) {
            level.m_7731_(BlockPos.m_274446_(toGlobalVector(Vec3.m_82512_(block.getKey()), 1.0F)), block.getValue().state(), 3);
        }
        carriage.train.invalid = true;
        m_146870_();
        return InteractionResult.SUCCESS;
    }
}
