/*
 * Module with no start or stop work of its own; its enabled flag reads the same config entry as
 * the map module.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.module.AbstractFenvanexModule;

public final class ArenaModule extends AbstractFenvanexModule {
    public ArenaModule() {
        super("arenas", "Named arena slots and map switching", FenvanexZeroConfig.ENABLE_MAP_MODULE::get);
    }
}
