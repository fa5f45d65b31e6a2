// Stand-in for Minecraft's com.mojang.math.Axis: only the members that the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    // positive Z: in GUI space this turns clockwise around the screen normal
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    // rotation by radians
    Quaternionf m_252961_(float radians);

    // rotationDegrees
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
