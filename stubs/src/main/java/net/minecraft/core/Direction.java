// Stand-in for Minecraft's net.minecraft.core.Direction: only the members that the mod calls.
package net.minecraft.core;

public enum Direction {
    ;
    public enum Axis { X, Y, Z }
    public enum AxisDirection { POSITIVE, NEGATIVE }
}
