/*
 * Forwards module start and stop to the shared MatchManager as server-started and server-stopping
 * notifications, gated by the match config flag.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.module.AbstractFenvanexModule;

public final class MatchModule extends AbstractFenvanexModule {
    public MatchModule() {
        super("match", "Match lifecycle", FenvanexZeroConfig.ENABLE_MATCH_MODULE::get);
    }

    @Override
    protected void onStart() {
        MatchManager.get().serverStarted();
    }

    @Override
    protected void onStop() {
        MatchManager.get().serverStopping();
    }
}
