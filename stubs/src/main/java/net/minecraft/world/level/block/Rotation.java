// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: only the members that the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A turn about the vertical axis, in quarter turns clockwise seen from above. */
public enum Rotation {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private final int quarterTurns;

    Rotation(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /** Vertical directions stay as they are. */
    public Direction rotate(Direction direction) {
        if (direction.m_122434_().m_122478_()) return direction;
        Direction turned = direction;
        for (int i = 0; i < quarterTurns; i++) turned = turned.m_122427_();
        return turned;
    }
}
