// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

// Which parts of a teleport a client applies relative to where it is.
public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

    // Rotation relative, position absolute: the player keeps looking where it looks.
    public static final Set<RelativeMovement> f_263774_ = EnumSet.of(Y_ROT, X_ROT);
}
