/*
 * Base lifecycle for every module: start re-reads the enabled supplier on each call, runs the
 * onStart hook and records the resulting status, while stop runs onStop only for a module that is
 * RUNNING. Status reads and changes synchronize on the module instance, so start, stop and status
 * never interleave. Subclasses customise behaviour only through the two hooks, because id,
 * displayName, status, start and stop are final.
 */
package com.fenvanex.zero.module;

import com.fenvanex.zero.FenvanexZero;

import java.util.function.BooleanSupplier;

public abstract class AbstractFenvanexModule implements FenvanexModule {
    private final String id;
    private final String displayName;
    private final BooleanSupplier enabled;
    /**
     * Changed only inside start and stop; a module that was never started still reports
     * REGISTERED.
     */
    private ModuleStatus status = ModuleStatus.REGISTERED;

    protected AbstractFenvanexModule(final String id, final String displayName, final BooleanSupplier enabled) {
        this.id = id;
        this.displayName = displayName;
        this.enabled = enabled;
    }

    @Override
    public final String id() {
        return this.id;
    }

    @Override
    public final String displayName() {
        return this.displayName;
    }

    @Override
    public final synchronized ModuleStatus status() {
        return this.status;
    }

    @Override
    public final synchronized void start() {
        // Any other status, including FAILED, STOPPED and DISABLED, falls through, so a later
        // start re-checks the config and can retry.
        if (this.status == ModuleStatus.RUNNING) return;
        if (!this.enabled.getAsBoolean()) {
            this.status = ModuleStatus.DISABLED;
            FenvanexZero.LOGGER.info("FenvanexZERO module disabled by config: {} ({})", this.displayName, this.id);
            return;
        }
        try {
            this.onStart();
            this.status = ModuleStatus.RUNNING;
            FenvanexZero.LOGGER.info("FenvanexZERO module started: {} ({})", this.displayName, this.id);
        } catch (RuntimeException exception) {
            this.status = ModuleStatus.FAILED;
            FenvanexZero.LOGGER.error("Unable to start FenvanexZERO module: {} ({})", this.displayName, this.id, exception);
        }
    }

    @Override
    public final synchronized void stop() {
        if (this.status == ModuleStatus.DISABLED || this.status == ModuleStatus.STOPPED) return;
        // A REGISTERED or FAILED module is marked STOPPED without calling onStop, because its
        // onStart never completed.
        if (this.status != ModuleStatus.RUNNING) {
            this.status = ModuleStatus.STOPPED;
            return;
        }
        try {
            this.onStop();
            this.status = ModuleStatus.STOPPED;
            FenvanexZero.LOGGER.info("FenvanexZERO module stopped: {} ({})", this.displayName, this.id);
        } catch (RuntimeException exception) {
            this.status = ModuleStatus.FAILED;
            FenvanexZero.LOGGER.error("Unable to stop FenvanexZERO module: {} ({})", this.displayName, this.id, exception);
        }
    }

    protected void onStart() {
    }

    protected void onStop() {
    }
}
