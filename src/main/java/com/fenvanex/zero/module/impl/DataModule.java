/*
 * Ties the data registry to the module lifecycle: starting reloads it and stopping clears it, both
 * gated by the data config flag.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.module.AbstractFenvanexModule;

public final class DataModule extends AbstractFenvanexModule {
    public DataModule() {
        super("data", "Data registry", FenvanexZeroConfig.ENABLE_DATA_MODULE::get);
    }

    @Override
    protected void onStart() {
        FenvanexDataRegistry.reload();
    }

    @Override
    protected void onStop() {
        FenvanexDataRegistry.clear();
    }
}
