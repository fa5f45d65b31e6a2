/*
 * On start, makes sure the snapshot directory exists and logs its absolute path. On stop, shuts
 * down map tasks and clears the selection, paste point, marker editor and marker caches. Both
 * steps run only while the map config flag is on.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.placement.MapPastePointManager;
import com.fenvanex.zero.map.selection.SelectionManager;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.module.AbstractFenvanexModule;

import java.io.IOException;
import java.nio.file.Files;

public final class MapModule extends AbstractFenvanexModule {
    public MapModule() {
        super("maps", "Map snapshots and deployment", FenvanexZeroConfig.ENABLE_MAP_MODULE::get);
    }

    @Override
    protected void onStart() {
        try {
            Files.createDirectories(MapSnapshotStore.root());
        } catch (IOException exception) {
            // Turning the checked IOException into an unchecked exception lets
            // AbstractFenvanexModule.start catch it and mark the module FAILED instead of RUNNING.
            throw new IllegalStateException("Unable to create map snapshot directory", exception);
        }
        FenvanexZero.LOGGER.info("FenvanexZERO snapshot storage: {}", MapSnapshotStore.root().toAbsolutePath());
    }

    @Override
    protected void onStop() {
        // If any of these calls throws, the remaining clears are skipped and the module is marked
        // FAILED.
        MapTaskManager.shutdown();
        SelectionManager.clearAll();
        MapPastePointManager.clearAll();
        MapMarkerEditorManager.clearAll();
        MapMarkerStore.clearCache();
    }
}
