/*
 * Resolves the data root as lozariszero under the Forge config directory, and each category's
 * folder beneath it by directory name.
 */
package com.fenvanex.zero.data;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class DataPaths {
    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("lozariszero");
    }

    public static Path category(DataCategory category) {
        return root().resolve(category.directoryName());
    }

    private DataPaths() {}
}
