// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: runs code meant for the current side.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    // The launcher plays a client (with the server in the same process), so client code runs.
    private static Dist dist = Dist.CLIENT;

    public static void setDist(Dist value) {
        dist = value;
    }

    public static Dist getDist() {
        return dist;
    }

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (side == dist) {
            toRun.get().run();
        }
    }
}
