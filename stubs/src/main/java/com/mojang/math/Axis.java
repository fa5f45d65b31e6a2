// Stand-in for Minecraft's com.mojang.math.Axis: only the members that the mod calls.
package com.mojang.math;

public interface Axis {
}
