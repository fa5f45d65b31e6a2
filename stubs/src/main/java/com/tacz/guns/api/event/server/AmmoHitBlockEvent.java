// Stand-in for TaCZ's com.tacz.guns.api.event.server.AmmoHitBlockEvent: a bullet stopped at a block.
package com.tacz.guns.api.event.server;

import com.tacz.guns.entity.KineticBullet;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike TaCZ's event, this one can't be cancelled and holds no block state.
 */
public class AmmoHitBlockEvent extends Event {
    private final Level level;
    private final BlockHitResult hitResult;
    private final KineticBullet ammo;

    public AmmoHitBlockEvent(Level level, BlockHitResult hitResult, KineticBullet ammo) {
        this.level = level;
        this.hitResult = hitResult;
        this.ammo = ammo;
    }

    public Level getLevel() {
        return level;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public KineticBullet getAmmo() {
        return ammo;
    }
}
