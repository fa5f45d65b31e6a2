// Stand-in for Minecraft's net.minecraft.Util: only the members that the mod calls.
package net.minecraft;

public class Util {
    /** Milliseconds of a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
