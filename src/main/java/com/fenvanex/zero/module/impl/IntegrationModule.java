/*
 * On start, logs whether each optional integration that IntegrationProbe reports is present; there
 * is no stop work.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.module.AbstractFenvanexModule;

public final class IntegrationModule extends AbstractFenvanexModule {
    public IntegrationModule() {
        super("integrations", "Optional mod bridges", FenvanexZeroConfig.ENABLE_INTEGRATION_MODULE::get);
    }

    @Override
    protected void onStart() {
        // A probe entry with loaded false is only logged as not installed; it does not fail the
        // start.
        IntegrationProbe.snapshot().forEach(info -> FenvanexZero.LOGGER.info(
                "Integration {} ({}): {}",
                info.displayName(),
                info.modId(),
                info.loaded() ? "detected" : "not installed"
        ));
    }
}
