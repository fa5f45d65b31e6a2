// Stand-in for Create's com.simibubi.create.content.contraptions.glue.SuperGlueEntity (create:super_glue): a box
// of glue; the blocks in it go together when a train is assembled.
package com.simibubi.create.content.contraptions.glue;

import com.simibubi.create.Create;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SuperGlueEntity extends net.minecraft.world.entity.Entity {
    private final AABB box;

    public SuperGlueEntity(Level level, AABB box) {
        super(Create.SUPER_GLUE_ENTITY, level);
        this.box = box;
        m_6021_((box.f_82288_ + box.f_82291_) / 2.0D, box.f_82289_, (box.f_82290_ + box.f_82293_) / 2.0D);
    }

    @Override
    public AABB m_20191_() {
        return box;
    }
}
